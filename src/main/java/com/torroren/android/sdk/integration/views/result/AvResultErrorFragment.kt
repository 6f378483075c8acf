/*
 * Shows a scan error result. At attach time it takes the hosting activity as both its
 * fragment-handling delegate and its campaign delegate. If the activity lacks either interface, it
 * fails at once with a ClassCastException that names the activity.
 */
package com.torroren.android.sdk.integration.views.result

import android.content.Context
import app.result.ui.ResultErrorFragmentBase
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding

class AvResultErrorFragment : ResultErrorFragmentBase() {

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Assigned in onAttach, so both delegates are set before the fragment's later lifecycle
        // callbacks run.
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
         * appStoreUrl defaults to null, and all three arguments pass unchanged to the base class
         * factory.
         */
        fun newInstance(branding: AvBranding, scanError: IAvFlowDelegate.AvScanError, appStoreUrl: String? = null): AvResultErrorFragment {
            return ResultErrorFragmentBase.newInstance(branding, scanError, appStoreUrl)
        }
    }
}
