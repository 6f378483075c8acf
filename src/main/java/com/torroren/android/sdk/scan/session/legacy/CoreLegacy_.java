/*
 * Provides an application-wide singleton of CoreLegacy that wires its collaborators on first use
 * and moves several calls onto the Android main thread. getInstance_ creates the instance once
 * from the application context, detaching the view-change notifier during construction and
 * restoring it afterwards. init_ then assigns the service controller, core delegate and network
 * delegate that setup relies on. finalize, setLocation and startCore run directly when already on
 * the main thread and are posted to it otherwise, while both network callbacks are always posted.
 */
package com.torroren.android.sdk.scan.session.legacy;

import android.content.Context;
import android.os.Looper;

import com.torroren.android.sdk.scan.session.legacy.network.request.NetworkAppControlLegacy_;
import com.torroren.android.sdk.scan.session.services.AndroidServiceController;
import com.torroren.avcore.legacy.NetworkControlLegacy;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CoreLegacy_ extends CoreLegacy {
    private static CoreLegacy_ instance_;
    private Context context_;
    private Object rootFragment_;

    private CoreLegacy_(Context context_) {
        this.context_ = context_;
    }

    private CoreLegacy_(Context context_, Object rootFragment_) {
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
    }

    public static CoreLegacy_ getInstance_(Context context_) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CoreLegacy_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        // Runs once, right after construction; the base class setup uses all three fields this
        // method assigns.
        serviceControl = AndroidServiceController.getInstance(context_);
        coreDelegate = CoreDelegateLegacy_.getInstance_(context_);
        networkAppDelegate = NetworkAppControlLegacy_.getInstance_(context_);
    }

    @Override
    public void finalize() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.finalize();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    CoreLegacy_.super.finalize();
                }
            }, 0L);
        }
    }

    @Override
    public void networkRequestDone(final long handler, final byte[] networkResponse) {
        // Posting happens even on the main thread, so this method returns before the core sees the
        // response, which is handed over once the current main-thread task ends.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CoreLegacy_.super.networkRequestDone(handler, networkResponse);
            }
        }, 0L);
    }

    @Override
    public void networkRequestFailed(final long handler,
                                     final NetworkControlLegacy.NetworkErrorCode errorCode,
                                     final int responseCode) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CoreLegacy_.super.networkRequestFailed(handler, errorCode, responseCode);
            }
        }, 0L);
    }

    @Override
    public void setLocation(final float latitude, final float longitude,
                            final com.torroren.avcore.legacy.CoreLegacy.LocationSource coreLocationSource) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setLocation(latitude, longitude, coreLocationSource);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    CoreLegacy_.super.setLocation(latitude, longitude, coreLocationSource);
                }
            }, 0L);
        }
    }

    @Override
    protected void startCore() {
        // Because setup calls setLocation and startCore, a setup run on a background thread leaves
        // the location replay and core.start queued on the main thread rather than finished when
        // setup returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.startCore();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    CoreLegacy_.super.startCore();
                }
            }, 0L);
        }
    }
}
