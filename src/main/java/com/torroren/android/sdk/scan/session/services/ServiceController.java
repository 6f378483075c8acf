/*
 * Starts the location service and records the network connectivity status as telemetry, using a
 * static flag so a second start does nothing until stop resets it.
 */
package com.torroren.android.sdk.scan.session.services;

import android.content.Context;

import com.torroren.android.sdk.commons.service.LocationServiceLegacy;
import com.torroren.android.sdk.commons.service.NetworkMetricsService;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;

@Deprecated
public class ServiceController {
    // Shared across instances so the services are started only once
    private static boolean started = false;
    LocationServiceLegacy locationService;
    NetworkMetricsService networkMetrics;

    public void start(Context context){

        // Only the first call since the last stop does any work.
        if (!started) {

            started = true;

            locationService.start(context);

            CoreLegacy.telemetryValue(
                    TelemetryKey.A_NETWORK_INFO.toString(),
                    networkMetrics.getConnectivityStatus());
        }
    }

    public boolean isOnline(){
        return networkMetrics.isOnline();
    }

    public void stop(Context context){

        // Stops the location service whether or not start ran, then clears the flag so the next
        // start runs again.
        locationService.stop();
        started = false;
    }
}
