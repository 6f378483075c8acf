/*
 * Lists three scan stages: finding a label, then authentication starting and completing.
 */
package com.torroren.android.sdk.scan

enum class ScanStep {
    FindingLabel,
    AuthenticationStarted,
    AuthenticationCompleted
}
