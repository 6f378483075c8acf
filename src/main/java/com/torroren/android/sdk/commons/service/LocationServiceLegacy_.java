/*
 * Keeps one LocationServiceLegacy per process, built on the application context, with its location
 * manager and legacy core wrapper filled in just after construction. The first getInstance_ call
 * fixes the context, and later calls return the same object whatever context they pass.
 */
package com.torroren.android.sdk.commons.service;

import android.content.Context;
import android.location.LocationManager;

import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton that fills in the core wrapper and the system LocationManager of
 * LocationServiceLegacy.
 */
public final class LocationServiceLegacy_ extends LocationServiceLegacy {
    private static LocationServiceLegacy_ instance_;
    private Context context_;

    private LocationServiceLegacy_(Context context_) {
        this.context_ = context_;
    }

    public static LocationServiceLegacy_ getInstance_(Context context_) {
        if (instance_ == null) {
            // No view-change notifier is current while the instance is built, so nothing built
            // here registers with a caller's pending view binding. The caller's notifier is put
            // back afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so the long-lived singleton never holds an
            // activity.
            instance_ = new LocationServiceLegacy_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        locationManager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
        coreControlLegacy = CoreLegacy_.getInstance_(context_);
    }
}
