/*
 * Web-view variant of the scan result screen. When attached, it requires its hosting activity to
 * implement both the fragment-handling and campaign delegate interfaces, and it stores the
 * activity as each one.
 */
package com.torroren.android.sdk.integration.views.result

import android.content.Context
import app.result.ui.ResultWebViewFragmentBase
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

class AvResultWebViewFragment : ResultWebViewFragmentBase() {

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host without an interface gets a ClassCastException that names the activity, rather
        // than a later failure at first delegate use.
        fragmentHandlingDelegate = try {
            activity as IAvFragmentHandlingDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement IAvFragmentHandlingDelegate")
        }

        campaignDelegate = try {
            activity as IAvCampaignDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement IAvCampaignDelegate")
        }
    }

    companion object {

        /**
         * Forwards branding and scan result to the base class factory, which builds the instance.
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultWebViewFragment {
            return ResultWebViewFragmentBase.newInstance(branding, scanResult)
        }
    }
}
