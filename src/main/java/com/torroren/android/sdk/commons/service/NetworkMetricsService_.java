/*
 * Keeps one NetworkMetricsService per process, with the first caller's application context as its
 * context. Later calls return that instance and ignore the context they pass.
 */
package com.torroren.android.sdk.commons.service;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton that fills in the context of NetworkMetricsService.
 */
public final class NetworkMetricsService_ extends NetworkMetricsService {
    private static NetworkMetricsService_ instance_;

    private NetworkMetricsService_(Context context_) {
        this.context = context_;
    }

    public static NetworkMetricsService_ getInstance_(Context context_) {
        if (instance_ == null) {
            // The instance is built with no view-change notifier current, and the caller's
            // notifier is restored afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NetworkMetricsService_(context_.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }
}
