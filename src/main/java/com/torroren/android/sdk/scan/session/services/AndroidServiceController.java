/*
 * Holds one process-wide service controller, fills in its location and network services, and runs
 * the inherited start and stop on a background executor.
 */
package com.torroren.android.sdk.scan.session.services;

import android.content.Context;

import com.torroren.android.sdk.commons.service.LocationServiceLegacy_;
import com.torroren.android.sdk.commons.service.NetworkMetricsService_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

@Deprecated
public final class AndroidServiceController extends ServiceController {

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static AndroidServiceController instance;

    private Context context;

    private AndroidServiceController(Context context){
        this.context = context;
    }

    private void initServices(){
        this.locationService = LocationServiceLegacy_.getInstance_(context);
        this.networkMetrics = NetworkMetricsService_.getInstance_(context);
    }

    public static AndroidServiceController getInstance(Context context){
        if(instance == null){
            // The current view-change notifier is cleared while the services are built and then
            // restored, so nothing registered during construction attaches to a fragment's
            // notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, not the context passed in.
            instance = new AndroidServiceController(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    @Override
    public void start(final Context context) {
        // Returns before the services have started; any throwable from the inherited start goes to
        // the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    AndroidServiceController.super.start(context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    public void stop(final Context context) {
        // Runs on the background executor like start, so a start and a stop issued close together
        // are not ordered by this class.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    AndroidServiceController.super.stop(context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }
}
