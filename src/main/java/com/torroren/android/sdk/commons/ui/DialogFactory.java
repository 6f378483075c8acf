/*
 * Shows a progress dialog at once, then restyles it as a transparent window holding a layout whose
 * progress bar spins a white double-bounce animation. The dialog is already on screen when
 * returned.
 */
package com.torroren.android.sdk.commons.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.commons.ui.spinkit.sprite.SpriteContainer;
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce;
import com.torroren.android.sdk.integration.configs.AvBranding;

@Deprecated
public class DialogFactory {
    /**
     * Method returns simple progressbar dialog for an activity
     * @param context - context
     * @param branding - branding
     *
     */
    public ProgressDialog getSimpleProgressBarDialog(Context context, AvBranding branding) {

        // The arguments give no title or message, a non-indeterminate dialog and cancelable false,
        // so back and outside taps do not dismiss it.
        ProgressDialog progressDialog = ProgressDialog.show(context, null, null, false, false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Setting the content view after show() replaces the default progress layout with the
        // custom one.
        progressDialog.setContentView(R.layout.av_simple_loader_bar);

        SpriteContainer doubleBounce = new DoubleBounce();
        doubleBounce.setColor(Color.WHITE);
        ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
        // If the layout has no view with this id, the dialog is still returned, just without the
        // custom animation.
        if (null != progressBar) {
            progressBar.setIndeterminateDrawable(doubleBounce);
        }

        return progressDialog;
    }
}
