/*
 * Pushes device location into the legacy core's setLocation and tags each fix as network, GPS or
 * fused according to its provider name. start() first requires fine location permission. With Play
 * Services available, it uses the fused client for the last known fix plus high-accuracy updates.
 * Otherwise it registers this object as a LocationManager listener for both the GPS and network
 * providers. stop() undoes whichever path start() took, choosing by whether fusedLocationClient
 * was set. coreControlLegacy and locationManager are protected and must be assigned before start()
 * or stop() runs.
 */
package com.torroren.android.sdk.commons.service;

import app.log.AppLogger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Feeds location updates to the legacy core, via fused location or LocationManager
 */
@Deprecated
public class LocationServiceLegacy extends LocationCallback implements Executor, LocationListener {
    protected CoreLegacy coreControlLegacy;
    protected LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;

    /**
     * Of each batch, only the newest fix (the last element) is forwarded; an empty batch is
     * ignored.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locations = locationResult.getLocations();
            if (locations.size() > 0) {
                Location location = locations.get(locations.size() - 1);
                if (location != null) {
                    LocationServiceLegacy.this.onLocationChanged(location);
                    CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICE_UPDATE.toString(), location.toString());
                }
            }
        }
    };

    /**
     * The success listener runs through this object's execute(), so it runs inline on whatever
     * thread completes the task.
     */
    private void getLastKnownLocation() {

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, (Location location) -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        onLocationChanged(location);
                        CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICES_BEGIN.toString(), location.toString());
                    }
                });
    }

    private void startLocationUpdates() {
        // Updates are requested every 500 ms, but the 1 ms fastest interval lets fixes arrive
        // faster whenever another client asks for them.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(500L);
        locationRequest.setFastestInterval(1L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Callbacks are delivered on the main looper, so setLocation runs on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Matching is a lowercase substring test on the provider. For example, "network" maps
            // to Network and "gps" to GPS, while "fused" or any other name falls to Fused.
            if (location.getProvider().toLowerCase(Locale.ENGLISH).contains("network")) {
                AppLogger.LOG.info("LocationService, location update via network");
                coreControlLegacy.setLocation((float)location.getLatitude(), (float)location.getLongitude(), com.torroren.avcore.legacy.CoreLegacy.LocationSource.Network);
            } else if (location.getProvider().toLowerCase(Locale.ENGLISH).contains("gps")) {
                AppLogger.LOG.info("LocationService, location update via GPS");
                coreControlLegacy.setLocation((float)location.getLatitude(), (float)location.getLongitude(), com.torroren.avcore.legacy.CoreLegacy.LocationSource.GPS);
            } else {
                AppLogger.LOG.info("LocationService, location update via fused");
                coreControlLegacy.setLocation((float)location.getLatitude(), (float)location.getLongitude(), com.torroren.avcore.legacy.CoreLegacy.LocationSource.Fused);
            }
        }
    }

    /**
     * Runs each command immediately on the caller's thread, with no queue or thread hop.
     */
    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void onProviderEnabled(String provider) {
        CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICE_UPDATE.toString(), "onProviderEnabled" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICE_UPDATE.toString(), "onProviderDisabled" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Feeds a fixed position straight to the core as a GPS fix, without going through any
     * provider.
     */
    public void setLocationForSimulator(final float lat, final float lon) {
        coreControlLegacy.setLocation(lat, lon, com.torroren.avcore.legacy.CoreLegacy.LocationSource.GPS);
    }

    public void start(Context context) {
        AppLogger.LOG.info("LocationService, start");

        // Without permission nothing is registered and fusedLocationClient stays null, so a later
        // stop() goes through locationManager.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICES_BEGIN.toString(), "Permission not granted");
            return;
        }

        // The fallback registers the two providers in separate try blocks, so an
        // IllegalArgumentException for one provider does not stop the other from registering.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            CoreLegacy.telemetryValue(TelemetryKey.A_LOCATION_SERVICES_BEGIN.toString(), "Play Service failed");

            // fall back to LocationManager: updates every 100ms, no minimum distance
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this, Looper.getMainLooper());
            } catch (IllegalArgumentException e) {
                AppLogger.LOG.warn(e.getMessage());
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, this, Looper.getMainLooper());
            } catch (IllegalArgumentException e) {
                AppLogger.LOG.warn(e.getMessage());
            }
        } else {
            // Setting fusedLocationClient here is what makes stop() remove the fused callback
            // instead of the LocationManager listener.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            getLastKnownLocation();
            startLocationUpdates();
        }
    }

    public void stop() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        } else {
            locationManager.removeUpdates(this);
        }
    }
}
