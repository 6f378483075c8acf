/*
 * Scan configuration whose apiKey returns a fixed client-key string and logs each time it is read.
 */
package com.tormenex.plugins.vigi;

import android.util.Log;

import com.torroren.android.sdk.integration.configs.AvScanConfig;

class AvScanConfigOverride extends AvScanConfig {

    private static final String TAG = "AvScanConfigOverride";

    @Override
    public String apiKey() {
        Log.e(TAG, ">>>>> Reading API key !!!");
        return "clientkey:<YOUR_CLIENT_KEY>";
    }
}
