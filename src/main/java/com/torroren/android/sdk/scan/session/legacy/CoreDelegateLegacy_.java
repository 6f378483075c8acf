package com.torroren.android.sdk.scan.session.legacy;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton that fills in the core wrapper of CoreDelegateLegacy. The instance the fragment sets
 * its flow controller on is the one CoreLegacy_ hands to the core.
 */
public final class CoreDelegateLegacy_ extends CoreDelegateLegacy {
    private static CoreDelegateLegacy_ instance_;
    private Context context_;

    private CoreDelegateLegacy_(Context context_) {
        this.context_ = context_;
    }

    /**
     * Created lazily on first call and never replaced; later calls ignore their context argument.
     */
    public static CoreDelegateLegacy_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_, because CoreLegacy_ asks for this singleton while it is
            // being built and must get this instance back.
            instance_ = new CoreDelegateLegacy_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        coreControlLegacy = CoreLegacy_.getInstance_(context_);
    }
}
