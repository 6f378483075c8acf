/*
 * Tracks the device location for an activity, keeping the newest fix and handing each one to the
 * caller's callback. startLocationUpdates registers this object with one of two sources, the
 * platform LocationManager or the fused provider client, and listens on the main looper, so the
 * callback runs on the main thread. Both sources feed handleLocation, which drops null fixes and
 * stores each other fix before calling the callback. stopLocationUpdates unregisters from
 * whichever source was set up.
 */
package com.torroren.android.sdk.scan.session.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import app.log.AppLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationTracker(private val activity: Activity, private val locationUpdateCallback: (Location) -> Unit) : LocationCallback(), LocationListener {

    val lastLocation
        get() = this._lastLocation

    /**
     * Stays null until the first non-null fix arrives; only handleLocation writes it.
     */
    private var _lastLocation: Location? = null
    /**
     * Only the branch of startLocationUpdates that ran sets these, so stopLocationUpdates skips
     * removal from a source that is still null.
     */
    private var locationManager: LocationManager? = null
    private var locationClient: FusedLocationProviderClient? = null

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Without fine location permission nothing is registered, no error is reported and
        // lastLocation stays null.
        if (this.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return

        // Without Google Play services, fall back to the platform GPS and network providers
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.activity) != ConnectionResult.SUCCESS) {
            this.locationManager = this.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            try {
                // A 100 ms minimum interval with a 0 m minimum distance passes on every fix the
                // provider produces.
                this.locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0f, this, Looper.getMainLooper())
            } catch (e: IllegalArgumentException) {
                AppLogger.warn(e.message)
            }
            // Each provider has its own try, so an IllegalArgumentException from the GPS request
            // does not stop the network provider from registering.
            try {
                this.locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0f, this, Looper.getMainLooper())
            } catch (e: IllegalArgumentException) {
                AppLogger.warn(e.message)
            }
        } else {
            this.locationClient = LocationServices.getFusedLocationProviderClient(this.activity)
            // The cached last fix comes first; the updates that follow arrive in onLocationResult,
            // at most one per 100 ms as above, on the main thread.
            this.locationClient?.lastLocation
                    ?.addOnSuccessListener { location: Location? -> this.handleLocation(location) }
                    ?.addOnFailureListener {exception: Exception -> this.handleLocationError(exception) }
            // A failed request is only logged, and lastLocation keeps any cached fix that arrived
            // before it.
            this.locationClient?.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 100).build(), this, Looper.getMainLooper())
                    ?.addOnFailureListener {exception: Exception -> this.handleLocationError(exception) }
        }
    }

    /** Removes what startLocationUpdates requested; a later start requests it again. */
    fun stopLocationUpdates() {
        this.locationManager?.removeUpdates(this)
        this.locationClient?.removeLocationUpdates(this)
    }

    private fun handleLocation(location: Location?) {
        // A null fix changes neither lastLocation nor the callback.
        location?.let {
            this._lastLocation = location
            this.locationUpdateCallback(location)
        }
    }

    private fun handleLocationError(exception: Exception) {
        AppLogger.warn(exception.message)
    }

    override fun onLocationChanged(location: Location) {
        this.handleLocation(location)
    }

    override fun onLocationResult(result: LocationResult) {
        // A result can hold several fixes, and only the newest is forwarded.
        this.handleLocation(result.lastLocation)
    }

    /**
     * Status, enable and disable events are ignored, so tracking reacts only to fixes.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // nothing to do
    }

    override fun onProviderDisabled(provider: String) {
        // nothing to do
    }

    override fun onProviderEnabled(provider: String) {
        // nothing to do
    }
}
