/*
 * Declares the callbacks a scan session reports through: readiness to scan, authentication start
 * with label data, label detection with an optional distance rating, a will/did pair around
 * completion, torch and exposure requests, and two kinds of error.
 */
package com.torroren.android.sdk.scan.session

import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.avas.dtos.LabelData
import com.torroren.avcore.dtos.AuthenticationResult
import java.net.URL

interface IScanSessionDelegate {
    /**
     * errorUrl defaults to null, so callers may pass only the error kind and message.
     */
    fun scanSessionUnexpectedError(error: IAvFlowDelegate.AvScanError, errorMessage: String, errorUrl: URL? = null)
    fun scanSessionReadyToScan()
    fun scanSessionAuthenticationStarted(labelData: LabelData)
    fun scanSessionLabelDetected(distanceRating: AvScanSession.DistanceRating?)
    fun scanSessionWillCompleteWithResult(authenticationResult: AuthenticationResult)
    fun scanSessionDidCompleteWithResult(scanResult: AvScanResult)
    fun scanSessionTorchSwitch(targetState: Boolean)
    fun scanSessionAdjustExposure(exposureTarget: Double, unit: String)
    fun scanSessionConnectionLostError()
}
