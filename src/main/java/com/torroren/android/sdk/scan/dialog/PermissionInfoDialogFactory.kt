/*
 * Builds and shows a modal permission-info dialog from a custom layout, coloring its title and
 * buttons from the branding and wiring each button to a caller callback. createDialog inflates the
 * view, fills in the texts, applies the colors, then creates and shows the dialog before attaching
 * listeners. Each listener first dismisses the dialog and then invokes the matching callback. The
 * negative callback serves both the negative button and cancellation, so callers get one signal
 * for "not granted".
 */
package com.torroren.android.sdk.scan.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torroren.android.sdk.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.integration.configs.AvBranding

object PermissionInfoDialogFactory {

    /**
     * Dismisses before invoking, so the dialog is already gone when the callback runs; the clicked
     * view is ignored.
     */
    private fun onPositiveClick(alertDialog: AlertDialog, onClickListenerPositiveBtn: () -> Unit, view: View?) {
        alertDialog.dismiss()
        onClickListenerPositiveBtn.invoke()
    }

    /**
     * Shares the negative callback, so a cancel reaches the caller the same way a negative tap
     * does.
     */
    private fun onCancelled(onClickListenerNegativeBtn: () -> Unit, di: DialogInterface) {
        di.dismiss()
        onClickListenerNegativeBtn.invoke()
    }

    private fun onNegativeClick(alertDialog: AlertDialog, onClickListenerNegativeBtn: () -> Unit, view: View?) {
        alertDialog.dismiss()
        onClickListenerNegativeBtn.invoke()
    }

    /**
     * The returned dialog is already showing, and its listeners are already attached.
     */
    fun createDialog(
        context: Context,
        branding: AvBranding,
        title: String,
        message: String,
        positiveBtnText: String,
        negativeBtnText: String,
        onClickListenerPositiveBtn: () -> Unit,
        onClickListenerNegativeBtn: () -> Unit
    ): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // get custom dialog
        val dialogView = inflater.inflate(R.layout.av_dialog_permission_info, null)
        val titleView = dialogView.findViewById<TextView>(R.id.tvTitle)
        val messageView = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnPositive = dialogView.findViewById<Button>(R.id.btnPositive)
        val btnNegative = dialogView.findViewById<Button>(R.id.btnNegative)

        // hide button without text
        if (negativeBtnText.isEmpty()) {
            // An empty negative text removes the negative button from the layout, leaving only the
            // positive action; its listener is still attached below but cannot be tapped.
            btnNegative.visibility = View.GONE
        }
        titleView.setTextColor(branding.colorPrimary(context))
        titleView.text = title

        messageView.text = message

        btnPositive.text = positiveBtnText
        btnNegative.text = negativeBtnText

        BackgroundFactory.setButtonPrimaryColor(
            btnPositive,
            branding.buttonBackgroundPrimary1(context),
            branding.buttonTextPrimary1(context))

        BackgroundFactory.setButtonSecondaryColor(
            btnNegative,
            branding.buttonBackgroundSecondary(context),
            branding.buttonTextSecondary(context))

        alertDialogBuilder.setView(dialogView)

        // With cancelable false, back presses and outside taps do not dismiss the dialog, so the
        // cancel listener only fires when cancel() is called explicitly.
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()

        // show alert dialog
        alertDialog.show()

        // The listeners are attached after create() because they capture alertDialog in order to
        // dismiss it.
        btnPositive.setOnClickListener { view -> onPositiveClick(alertDialog, onClickListenerPositiveBtn, view) }

        btnNegative.setOnClickListener { view ->
            onNegativeClick(alertDialog, onClickListenerNegativeBtn, view)
        }

        alertDialog.setOnCancelListener { di -> onCancelled(onClickListenerNegativeBtn, di) }

        return alertDialog
    }
}
