package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment

/**
 * Implementing classes handle the fragments of the SDK if implemented.
 *
 * Opens the scan or campaign fragment depending on the given parameter when implementing it as view to the
 * AV SDK framework.
 */
interface IAvFragmentHandlingDelegate {
    /**
     * Implement to open the scan fragment in your framework of choice.
     */
    fun avOpenScanFragment()

    /**
     * Implement to open the campaign fragment in your framework of choice.
     *
     * @param campaignFragment The fragment you want to be opened.
     */
    fun avOpenCampaignFragment(campaignFragment: AvCampaignFragment)
}
