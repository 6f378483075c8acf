/*
 * Exposes the scan screen to host apps as a ScanFragment whose flow delegate must be the host
 * activity, which is checked on each attach.
 */
package com.torroren.android.sdk.integration.views.scan

import android.content.Context
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanFragment

open class AvScanFragment : ScanFragment() {

    /**
     * The flow delegate is the host activity, taken on every attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        flowDelegate = try {
            activity as IAvFlowDelegate
        } catch (e: ClassCastException) {
            // A host activity that lacks IAvFlowDelegate fails the attach here, with a message
            // naming the activity.
            throw ClassCastException("$activity must implement IAvFlowDelegate")
        }
    }

    companion object {

        fun newInstance(branding: AvBranding, scanConfig: AvScanConfig): AvScanFragment {
            // Branding and scan config pass unchanged to the base factory.
            return ScanFragment.newInstance(branding, scanConfig)
        }
    }
}
