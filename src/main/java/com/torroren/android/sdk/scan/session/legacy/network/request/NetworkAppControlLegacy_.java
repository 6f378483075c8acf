package com.torroren.android.sdk.scan.session.legacy.network.request;

import android.content.Context;

import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy_;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton that fills in the transports and collaborators of NetworkAppControlLegacy and moves
 * every request off the calling thread: the core's requests run as background tasks, and the TCP
 * send that follows a UDP attempt runs as a background task after a short head start for UDP.
 */
public final class NetworkAppControlLegacy_ extends NetworkAppControlLegacy {
    /** Milliseconds UDP is given before the same request is sent over TCP. */
    static long UDP_HEAD_START = 300L;

    private static NetworkAppControlLegacy_ instance_;
    private Context context_;

    private NetworkAppControlLegacy_(Context context_) {
        this.context_ = context_;
    }

    /**
     * Created lazily on first call and never replaced; later calls ignore their context argument.
     */
    public static NetworkAppControlLegacy_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_, so the singletons that init_ reaches and that refer back to
            // this one receive this instance.
            instance_ = new NetworkAppControlLegacy_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        httpsTcpRequest = new HttpsTcpRequest();
        httpsTcpRequest.afterInject();
        udpRequest = new UdpRequest();
        coreDelegate = CoreDelegateLegacy_.getInstance_(context_);
        coreControlLegacy = CoreLegacy_.getInstance_(context_);
    }

    @Override
    public void sendNetworkRequest(final long handler, final String url, final byte[] packet) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    NetworkAppControlLegacy_.super.sendNetworkRequest(handler, url, packet);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void httpsTcpRequestDelayed(final Context context, final RequestMetaData requestMetaData) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", UDP_HEAD_START, "") {
            @Override
            public void execute() {
                try {
                    NetworkAppControlLegacy_.super.httpsTcpRequestDelayed(context, requestMetaData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
