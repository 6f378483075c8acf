package com.torroren.android.sdk.integration.views.scan.legacy

import com.torroren.android.sdk.scan.legacy.ScanActivityLegacy

/**
 * The legacy scan activity for host apps: a [ScanActivityLegacy] with the default branding and
 * scan config, which a subclass can replace before onCreate.
 */
open class AvScanActivityLegacy : ScanActivityLegacy()
