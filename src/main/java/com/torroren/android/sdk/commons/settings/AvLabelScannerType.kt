package com.torroren.android.sdk.commons.settings

import com.torroren.android.sdk.integration.configs.AvScanConfig

/**
 * The scanner type the legacy core is started with (its appType), one per label type.
 */
enum class AvLabelScannerType(val intValue: Int) {
    GENERIC(0),
    Q_TAG(1),
    D_TAG(2);

    companion object {
        @JvmStatic
        fun getAvLabelScannerType(labelType: AvScanConfig.AvLabelType): AvLabelScannerType =
            when (labelType) {
                AvScanConfig.AvLabelType.GENERIC -> GENERIC
                AvScanConfig.AvLabelType.Q_TAG -> Q_TAG
                AvScanConfig.AvLabelType.D_TAG -> D_TAG
            }
    }
}
