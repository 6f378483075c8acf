package com.torroren.android.sdk.integration.views.campaign

import android.content.Context
import app.campaign.web.CampaignWebFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

class AvCampaignFragment : CampaignWebFragment() {

    /**
     * Both delegates are taken from the host activity. A host that lacks either interface fails
     * here, with a message naming the activity and the missing interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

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
         * Builds the campaign screen for the scan result's campaign URL through the base factory.
         */
        fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvCampaignFragment {
            return CampaignWebFragment.newInstance(branding, scanResult)
        }
    }
}
