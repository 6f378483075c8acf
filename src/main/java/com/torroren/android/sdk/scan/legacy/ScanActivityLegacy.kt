/*
 * Opens the legacy scan fragment in place of the default one, built from this activity's branding
 * and scan config.
 */
package com.torroren.android.sdk.scan.legacy

import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.views.scan.legacy.AvScanFragmentLegacy
import com.torroren.android.sdk.scan.ScanActivity

/**
 * The [ScanActivityLegacy] uses the legacy scan fragment [AvScanFragmentLegacy].
 */
open class ScanActivityLegacy(
    branding: AvBranding = AvBranding(),
    scanConfig: AvScanConfig = AvScanConfig()
) : ScanActivity(branding, scanConfig) {

    override fun avOpenScanFragment() {
        // The stack is emptied first so the new scan fragment is not stacked on earlier ones.
        clearFragmentStack()

        openFragment(AvScanFragmentLegacy.newInstance(branding, scanConfig))
    }

}
