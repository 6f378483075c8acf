/*
 * Runs the legacy scan fragment's setup in a fixed order. onCreate makes this fragment's notifier
 * current, lets init_ register the fragment and look up its collaborators, then calls the parent's
 * onCreate and restores the previous notifier. onCreateView keeps the root view, and onViewCreated
 * fires the notifier so that onViewChanged binds the fields and runs the parent's setup. Each
 * overridden UI callback passes its arguments unchanged to the parent's method, and onDestroyView
 * drops the root and every bound view.
 */
package com.torroren.android.sdk.scan.legacy;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy_;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;
import com.torroren.android.sdk.scan.session.services.AndroidServiceController;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fragment subclass of ScanFragmentLegacy that binds the template's views and the intro views into
 * the parent's fields, fills in its collaborators, and moves UI callbacks onto the main thread.
 * Once the views are bound it runs init() and then initOverride().
 */
public final class ScanFragmentLegacy_ extends ScanFragmentLegacy implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * Root view from onCreateView. It is null before onCreateView and after onDestroyView, and in
     * both cases internalFindViewById finds nothing.
     */
    private View contentView_;
    /**
     * This fragment's own notifier. It is current during onCreate, so init_ registers the fragment
     * on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by class through putBean. getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap();

    public ScanFragmentLegacy_() {
    }

    /**
     * Returns a builder whose build() creates this subclass rather than the parent, so the
     * bindings and the main-thread dispatch below are in place.
     */
    public static ScanFragmentLegacy_.FragmentBuilder_ builder() {
        return new ScanFragmentLegacy_.FragmentBuilder_();
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    public <T> T getBean(Class<T> beanClass) {
        return (T) this.beans_.get(beanClass);
    }

    /**
     * Every UI callback below follows this pattern. On the main thread the parent method runs
     * synchronously before this returns. From any other thread it is queued through
     * UiThreadExecutor with an empty id and a delay of 0 ms, so this returns first and the
     * arguments are captured as they were at the call.
     */
    protected void animateForResult(int backgroundResource, FinishCallback callback, boolean playSoundAndVibrate) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.animateForResult(backgroundResource, callback, playSoundAndVibrate);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The label id reaches the parent unchanged, on the main thread.
     */
    public void authenticating(String SLID) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.authenticating(SLID);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Called from a worker thread, this returns at once, and the parent's completion handling runs
     * later on the main thread. The result is not yet shown when the caller resumes.
     */
    public void authenticationCompleted(AvScanResult scanResult) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.authenticationCompleted(scanResult);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * A failure reported off the main thread is posted, so the parent's handling runs after this
     * returns.
     */
    public void connectionFailure() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.connectionFailure();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Progress states like this one can be reported from any thread. They reach the parent only on
     * the main thread, where views can be changed.
     */
    public void findingLabel() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.findingLabel();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Searches only inside contentView_ and returns null while it is unset. The cast to T is
     * unchecked.
     */
    public <T extends View> T internalFindViewById(int id) {
        return this.contentView_ == null?null:this.contentView_.findViewById(id);
    }

    /**
     * Handled like findingLabel: the parent's view update always runs on the main thread.
     */
    public void labelDetected() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.labelDetected();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The busy flag and the core state reference are captured at the call and given to the parent
     * on the main thread.
     */
    public void networkBusyStateChanged(boolean isBusy, StateLegacy currentCoreState) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.networkBusyStateChanged(isBusy, currentCoreState);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier becomes current so that init_ registers the fragment on it. The
        // previous notifier is restored after the parent's onCreate, so other views and fragments
        // are left as they were.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the core, the delegate and the service controller
        // are already set when the parent's onCreate uses the fragment.
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view. The legacy scan layout is inflated only when the
        // parent returns null, and it is not attached to the container, because the fragment
        // manager attaches it.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if(this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.av_fragment_scan_legacy, container, false);
        }

        return this.contentView_;
    }

    public void onDestroyView() {
        // The parent tears down first. Clearing the root and every bound view then lets the old
        // hierarchy be collected while the fragment itself lives on, and the next onViewCreated
        // binds them again.
        super.onDestroyView();
        this.contentView_ = null;
        this.rlBracketPreview = null;
        this.flCameraPreview = null;
        this.rlBracketLoading = null;
        this.rlCameraSlit = null;
        this.rlIntro = null;
        this.ivTopBarIcon = null;
        this.rlTopBar = null;
        this.flScanView = null;
        this.ivBracketCheck = null;
        this.pbIntroView1 = null;
        this.tvIntro1 = null;
        this.tvIntro2 = null;
        this.pbIntroView2 = null;
        this.ivIntroView = null;
        this.tvInitialConnecting = null;
    }

    /**
     * Off the main thread, the result animation (with sound and vibration when the flag is set)
     * starts only when the posted task runs.
     */
    public void onShowAnimateResultEvent(AvScanResult scanResult, boolean playSoundAndVibrate) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.onShowAnimateResultEvent(scanResult, playSoundAndVibrate);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Each lookup goes through internalFindViewById. An id missing from the root leaves its field
     * null rather than failing, while a view of another type fails the cast with
     * ClassCastException.
     */
    public void onViewChanged(HasViews hasViews) {
        this.rlBracketPreview = (RelativeLayout)hasViews.internalFindViewById(R.id.rlBracketPreview);
        this.flCameraPreview = (FrameLayout)hasViews.internalFindViewById(R.id.flCameraPreview);
        this.rlBracketLoading = (RelativeLayout)hasViews.internalFindViewById(R.id.rlBracketLoading);
        this.rlCameraSlit = (RelativeLayout)hasViews.internalFindViewById(R.id.rlCameraSlit);
        this.rlIntro = (RelativeLayout)hasViews.internalFindViewById(R.id.rlIntro);
        this.ivTopBarIcon = (ImageView)hasViews.internalFindViewById(R.id.ivTopBarIcon);
        this.rlTopBar = (RelativeLayout)hasViews.internalFindViewById(R.id.rlTopBar);
        this.flScanView = (FrameLayout)hasViews.internalFindViewById(R.id.flScanView);
        this.ivBracketCheck = (ImageView)hasViews.internalFindViewById(R.id.ivBracketCheck);
        this.pbIntroView1 = (ProgressBar)hasViews.internalFindViewById(R.id.pbIntroView1);
        this.tvIntro1 = (TextView)hasViews.internalFindViewById(R.id.tvIntro1);
        this.tvIntro2 = (TextView)hasViews.internalFindViewById(R.id.tvIntro2);
        this.pbIntroView2 = (ProgressBar)hasViews.internalFindViewById(R.id.pbIntroView2);
        this.ivIntroView = (ImageView)hasViews.internalFindViewById(R.id.ivIntroView);
        this.tvInitialConnecting = (TextView)hasViews.internalFindViewById(R.id.tvInitialConnecting);
        // init() and initOverride() run only after every view field has been bound, and before
        // onResume, which needs the branding and config that initOverride restores.
        this.init();
        this.initOverride();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The notifier fires only after the parent's onViewCreated, when contentView_ is already
        // set, so onViewChanged finds the views.
        super.onViewCreated(view, savedInstanceState);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The torch change is dispatched like the other callbacks, so from a worker thread it takes
     * effect after this returns.
     */
    public void setTorch(boolean value) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.setTorch(value);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The error result is shown the same way as onShowAnimateResultEvent: on the main thread,
     * possibly after this call returns.
     */
    public void showAnimatedErrorResult(AvScanResult scanResult, boolean playSoundAndVibrate) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.showAnimatedErrorResult(scanResult, playSoundAndVibrate);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Protected, yet still dispatched, so the parent's bracket display runs on the main thread
     * whatever thread asks for it.
     */
    protected void showBracket() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.showBracket();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The toast is always shown from the main thread, whichever thread supplies the text.
     */
    public void showToast(String text) {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.showToast(text);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The update-required screen is shown on the main thread. From elsewhere it is queued and
     * appears after this returns.
     */
    public void showUpdateRequired() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.showUpdateRequired();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * Dispatched like the others: direct on the main thread, posted with no delay from any other
     * thread.
     */
    public void showUsabilityId() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.showUsabilityId();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    /**
     * The parent's focus timer update always runs on the main thread, even when a camera or core
     * thread triggers it.
     */
    protected void updateCameraFocusTimer() {
        Runnable runnable = new Runnable() {
            public void run() {
                ScanFragmentLegacy_.super.updateCameraFocusTimer();
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            UiThreadExecutor.runTask("", runnable, 0L);
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The scan screen menu is inflated before the parent's hook runs, so the parent already
        // sees those items in the menu.
        inflater.inflate(R.menu.av_scan_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The torch item goes to onTorchOnOffClicked, and its boolean is returned as the handled
        // flag. Every other item goes to the parent.
        return item.getItemId() == R.id.menu_action_torch_on_off?this.onTorchOnOffClicked():super.onOptionsItemSelected(item);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier made current in onCreate, so onViewChanged is called when
        // onViewCreated fires it.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The core, the core delegate and the service controller come from their shared instance
        // lookups, keyed on the activity. This needs the fragment to be attached, which holds
        // during onCreate.
        this.coreControlLegacy = CoreLegacy_.getInstance_(this.getActivity());
        this.coreDelegate = CoreDelegateLegacy_.getInstance_(this.getActivity());
        this.serviceControl = AndroidServiceController.getInstance(this.getActivity());
        // Without this, the framework never calls onCreateOptionsMenu and onOptionsItemSelected,
        // and the torch menu item would not appear.
        this.setHasOptionsMenu(true);
    }

    /**
     * The builder is typed to the parent class, so callers get a ScanFragmentLegacy even though
     * the object is this subclass.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<ScanFragmentLegacy_.FragmentBuilder_, ScanFragmentLegacy> {
        public FragmentBuilder_() {
        }

        public ScanFragmentLegacy build() {
            ScanFragmentLegacy_ fragment_ = new ScanFragmentLegacy_();
            // The builder's argument bundle becomes the fragment's arguments, which the framework
            // keeps when it re-creates the fragment.
            fragment_.setArguments(this.args);
            return fragment_;
        }
    }
}
