/*
 * Drives the intro overlay shown over the camera preview during a legacy label scan. Each scan
 * callback calls its superclass first and then moves the shared IntroAnimator singleton to a
 * matching state. The singleton is set up in initOverride with branding and label type, and reset
 * on every resume. The connecting spinner pbIntroView2 and its caption are toggled by
 * networkBusyViewOn and networkBusyViewOff, reached through networkBusyStateChanged. Branding and
 * scan config are read in initOverride from the arguments bundle that newInstance fills, so
 * fragments must be built through newInstance.
 */
package com.torroren.android.sdk.scan.legacy;

import app.device.DisplayUtil;
import app.log.AppLogger;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.commons.ui.BackgroundFactory;
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce;
import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.intro.IntroAnimator;
import com.torroren.avcore.legacy.dtos.StateLegacy;

@EFragment
public class ScanFragmentLegacy extends ScanFragmentTemplateLegacy {

    @ViewById
    public ProgressBar pbIntroView1;
    @ViewById
    public TextView tvIntro1;
    @ViewById
    public TextView tvIntro2;
    @ViewById
    public ProgressBar pbIntroView2;
    @ViewById
    public ImageView ivIntroView;

    @ViewById
    public TextView tvInitialConnecting;

    /**
     * Bundle keys shared by newInstance, which writes them, and initOverride, which reads them
     * back, so both sides must use the same strings.
     */
    protected static String SCAN_CONFIG = "scanConfig";
    protected static String BRANDING = "branding";

    public static ScanFragmentLegacy newInstance(AvBranding brandingParam, AvScanConfig avScanConfig) {

        Bundle avFlowBundle = new Bundle();
        avFlowBundle.putSerializable(BRANDING, brandingParam);
        avFlowBundle.putSerializable(SCAN_CONFIG, avScanConfig);

        // @EFragment makes AndroidAnnotations generate the underscore subclass that binds the
        // @ViewById fields, so the plain class is never instantiated directly.
        ScanFragmentLegacy frag = new ScanFragmentLegacy_();
        frag.setArguments(avFlowBundle);
        return frag;
    }

    @Override
    public void authenticationCompleted(AvScanResult avScanResult) {
        super.authenticationCompleted(avScanResult);
        showScanState(IntroAnimator.IntroState.AuthenticationCompleted);
    }

    @Override
    public void findingLabel() {
        super.findingLabel();
        showScanState(IntroAnimator.IntroState.FindingLabel);
        // Once label search starts, the connecting spinner and its caption are hidden. The
        // spinner's visibility is also the state that networkBusyStateChanged checks.
        pbIntroView2.setVisibility(View.INVISIBLE);
        tvInitialConnecting.setVisibility(View.INVISIBLE);
    }


    @Override
    public void initBracketAnimationFinished(){
        super.initBracketAnimationFinished();
        // If a view field is still unbound, the resulting exception is logged instead of crashing
        // the animation callback.
        try {
            ivIntroView.setVisibility(View.VISIBLE);
            tvIntro1.setVisibility(View.VISIBLE);
            tvIntro2.setVisibility(View.VISIBLE);
        }catch (Exception e){
            AppLogger.Companion.error(e.getMessage(),e);
        }
    }

    @Override
    public void initCamera() {
        super.initCamera();
    }

    /**
     * Puts the overlay back into its connecting look: the spinner and caption are visible, the
     * intro image is hidden, and both intro texts are cleared and recoloured from branding.
     */
    protected void initIntro() {
        pbIntroView2.setVisibility(View.VISIBLE);
        tvInitialConnecting.setText(R.string.ResultConnecting);
        tvInitialConnecting.setVisibility(View.VISIBLE);
        ivIntroView.setVisibility(View.INVISIBLE);
        rlIntro.setBackgroundColor(branding.backgroundScanInstruction(getContext()));
        tvIntro1.setTextColor(branding.scanTextIntro1());
        tvIntro2.setTextColor(branding.scanTextIntro2());
        tvIntro1.setText("");
        tvIntro2.setText("");
    }

    protected void initOverride() {
        // get returns null when a key is missing, and the branding calls below would then throw.
        branding = (AvBranding) getArguments().get(BRANDING);
        scanConfig = (AvScanConfig) getArguments().get(SCAN_CONFIG);

        DoubleBounce spinWifiBounce = new DoubleBounce();
        pbIntroView2.setIndeterminateDrawable(spinWifiBounce);
        // The spinner is a square a quarter of the screen's short side, so a short side of 1080
        // gives 270 by 270.
        pbIntroView2.getLayoutParams().height = (int) (DisplayUtil.getShortSide(getContext()) / 4.0f);
        pbIntroView2.getLayoutParams().width = (int) (DisplayUtil.getShortSide(getContext()) / 4.0f);
        tvInitialConnecting.setTextColor(branding.scanTextIntro1());

        BackgroundFactory.setProgressBarColor(pbIntroView1, Color.WHITE, 0);
        IntroAnimator.INSTANCE.initialize(this, branding, scanConfig.labelType());
    }

    @Override
    public void labelDetected() {
        // Each detection advances the animator one step through tick, rather than setting a fixed
        // state as the other callbacks do.
        IntroAnimator.INSTANCE.tick(getContext());
    }

    @Override
    public void networkBusyStateChanged(boolean busy, StateLegacy status) {

        super.networkBusyStateChanged(busy, status);
        // Busy reports can arrive before the views are bound, and they are dropped in that case.
        if(pbIntroView2==null){
            return;
        }
        // Only real transitions act. A busy report while the spinner is hidden shows the busy
        // view, and an idle report while it is visible hides it. Repeated reports of the current
        // state change nothing.
        if( busy && pbIntroView2.getVisibility() == View.INVISIBLE ) {
            viewfinderLegacy.showNetworkBusy(this);
        } else if( !busy && pbIntroView2.getVisibility() == View.VISIBLE ) {
            viewfinderLegacy.hideNetworkBusy(this);
        }

    }

    /**
     * Mirror of networkBusyViewOn: it restores the intro image and texts and hides the connecting
     * spinner and caption.
     */
    public void networkBusyViewOff() {
        pbIntroView2.setVisibility(View.INVISIBLE);
        tvInitialConnecting.setVisibility(View.INVISIBLE);
        ivIntroView.setVisibility(View.VISIBLE);
        tvIntro1.setVisibility(View.VISIBLE);
        tvIntro2.setVisibility(View.VISIBLE);
    }

    public void networkBusyViewOn() {
        pbIntroView2.setVisibility(View.VISIBLE);
        tvInitialConnecting.setVisibility(View.VISIBLE);
        tvInitialConnecting.setText(R.string.ResultConnecting);
        ivIntroView.setVisibility(View.INVISIBLE);
        tvIntro1.setVisibility(View.INVISIBLE);
        tvIntro2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement IAvFlowDelegate. Otherwise the cast failure is
            // rethrown with the activity named in the message.
            flowDelegate = (IAvFlowDelegate) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement IAvFlowDelegate");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The animator is reset before initIntro so every return to the foreground starts the
        // intro from its first state.
        IntroAnimator.INSTANCE.reset();
        initIntro();
    }

    public void showScanState(IntroAnimator.IntroState state) {
        IntroAnimator.INSTANCE.setState(this.getContext(), state);
    }

    @Override
    public void showUsabilityId() {
        super.showUsabilityId();
        showScanState(IntroAnimator.IntroState.UsabilityIDAvailable);
    }
}
