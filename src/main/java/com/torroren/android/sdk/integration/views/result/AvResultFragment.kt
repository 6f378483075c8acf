/*
 * Shows a successful scan result. On attach it binds the hosting activity as its fragment-handling
 * and campaign delegates, and throws a ClassCastException naming the activity if either interface
 * is missing.
 */
package com.torroren.android.sdk.integration.views.result

import android.content.Context
import app.result.ui.ResultFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

class AvResultFragment : ResultFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Done right after super.onAttach, so the delegates exist before the fragment's later
        // lifecycle callbacks.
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
         * Construction is handed to the base class factory with the branding and scan result
         * unchanged.
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultFragment {
            return ResultFragment.newInstance(branding, scanResult)
        }
    }
}
