/*
 * Thin subclass of the legacy scan fragment. Its onDestroyView only defers to the base class.
 */
package com.torroren.android.sdk.integration.views.scan.legacy

import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy

open class AvScanFragmentLegacy : ScanFragmentLegacy() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The declared return type is the base ScanFragmentLegacy, and construction is left to its
         * factory.
         */
        fun newInstance(branding: AvBranding, scanConfig: AvScanConfig): ScanFragmentLegacy {
            return ScanFragmentLegacy.newInstance(branding, scanConfig)
        }
    }
}
