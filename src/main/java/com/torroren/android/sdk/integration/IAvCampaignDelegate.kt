package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.dtos.AvScanResult

/**
 * Implementing classes handle the campaign actions of the SDK if opted in.
 */
interface IAvCampaignDelegate {
    /**
     * This method is called when the SDK wants the app to start the incident campaign
     * with the provided scan result.
     *
     * @param avScanResult The scan result, which should be part of the incident campaign.
     */
    fun avIncidentRequest(avScanResult: AvScanResult)

    /**
     * This method is called when the SDK wants the app to start the help campaign.
     */
    fun avContactUsRequest()

    /**
     * This method is called when the SDK wants the app to start the guide campaign.
     */
    fun avGuideRequest()
}
