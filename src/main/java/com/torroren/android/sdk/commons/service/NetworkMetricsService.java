package com.torroren.android.sdk.commons.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the device's network connectivity: whether it is online, and the active network as a
 * JSON string for telemetry.
 */
@SuppressWarnings("deprecation")
public class NetworkMetricsService {
    /** Set by NetworkMetricsService_ before use. */
    protected Context context;

    private NetworkInfo activeNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * For example {"connected":true,"type":"WIFI","subtype":"","roaming":false}, or
     * {"connected":false} without an active network.
     */
    public String getConnectivityStatus() {
        NetworkInfo info = activeNetworkInfo();
        JSONObject status = new JSONObject();
        try {
            status.put("connected", info != null && info.isConnected());
            if (info != null) {
                status.put("type", info.getTypeName());
                status.put("subtype", info.getSubtypeName());
                status.put("roaming", info.isRoaming());
            }
        } catch (JSONException e) {
            // put with a non-null key and these value types does not throw
        }
        return status.toString();
    }

    public boolean isOnline() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }
}
