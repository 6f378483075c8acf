package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.dtos.AvScanResult
import java.net.URL

/**
 * Implementing classes handle the SDK's flow and interaction with the SDK lifecycle.
 */
interface IAvFlowDelegate {
    /**
     * Delegate method of [IAvFlowDelegate] which notifies the SDK has scanned successfully.
     *
     * The returned object [AvScanResult] contains all the scanning information.
     *
     * To enable further interactions with the user, the method can be used to start follow up flows.
     * A follow up could be: an incident report for a failed scan or a feedback request for a good scan.
     *
     * @param avScanResult Data which describes the scan result.
     */
    fun avScanDidCompleteWithResult(avScanResult: AvScanResult)

    /**
     * Delegate method of [IAvFlowDelegate] which notifies the SDK is unable to scan.
     *
     * The input parameter [AvScanError] allows classification of the problem.
     *
     * To enable further interactions with the user, the method can be used to suggest a follow up.
     * A follow up could be: begging for camera permission or a limitation of use.
     *
     * When certain error codes are returned, the app can alter the user experience.
     * It's possible to hide or blur the content behind the scan view,
     * as the SDK is no longer able to sense the physical security label correctly.
     *
     * @param avScanError The reason for being unable to scan at the moment.
     * @param errorUrl optional: Used to redirect the user to a website.
     */
    fun avUnrecoverableError(avScanError: AvScanError, errorUrl: URL? = null)

    /**
     * Optional delegate method of [IAvFlowDelegate] which notifies the SDK that it is ready
     * to scan a label.
     *
     * With heavy workload on the application, it may be necessary to delay the scan.
     * Like after a non-fullscreen ui popup or an animation.
     */
    fun avReadyToScan() {}

    /**
     * Optional delegate method of [IAvFlowDelegate] which notifies the SDK that it has
     * recognized the label on a package / generic label.
     *
     * The input parameter SLID contains the string of the recognized label,
     * in this case the slid of a q label.
     *
     * With this information it's possible to adjust the UI to inform the user of the SDK's state.
     *
     * @param SLID QR code (Q label).
     */
    fun avScanningLabel(SLID: String) {}

    /**
     * Enumeration for classifiable SDK outcomes.
     *
     * @property UNKNOWN Undefined error state.
     * @property CAMERA_UNAVAILABLE There was a problem to access / open the camera.
     * @property CAMERA_PERMISSION_DENIED_ONCE Camera permission has been denied once.
     * @property CAMERA_PERMISSION_DENIED_PERMANENTLY Camera permission has been denied twice
     * and can only be changed in the system settings of the device running the app.
     * @property OUTDATED The SDK is outdated and cannot work with the managed provisioning backend.
     * @property POLICY_VIOLATION The SDK has determined an illegal state and cannot do its work.
     */
    enum class AvScanError {
        /**
         * ONCE and PERMANENTLY differ in what the app can still do. After ONCE the permission may
         * be requested again. After PERMANENTLY only the device's system settings can grant it.
         * UNKNOWN covers errors that fit no other constant.
         */
        UNKNOWN, CAMERA_UNAVAILABLE, CAMERA_PERMISSION_DENIED_ONCE, CAMERA_PERMISSION_DENIED_PERMANENTLY, OUTDATED, POLICY_VIOLATION
    }

    /**
     * Indicates what action should be displayed on the scan result page.
     * Increases the acceptance of warnings and errors.
     *
     * @property UNDEFINED Should show all available buttons, optimized for unknown cases.
     * @property SKIP Does not display a button, indicating that the app focusses another flow.
     * If chosen, the action needs to be handled in [IAvFlowDelegate.avScanDidCompleteWithResult].
     * @property STATIC Allows a result button for a set URL or an universal URL.
     * @property URL Handles the result URL by itself with the provided string in
     * [IAvFlowDelegate.avScanDidCompleteWithResult].
     * The I/O and the browser opening shall be implemented with the app's technique in mind.
     */
    enum class AvScanResultAction {
        /**
         * UNDEFINED is the catch-all that shows every available button. SKIP and URL hand the
         * follow-up to the app: with SKIP it must be handled in avScanDidCompleteWithResult, with
         * URL the app opens the result URL itself.
         */
        UNDEFINED, SKIP, STATIC, URL
    }

    /**
     * Indicates what action should be displayed on the scan result page.
     * And for which campaign outcome.
     *
     * @property UNDEFINED Should show all available buttons, optimized for unknown cases.
     * @property SKIP Does not display a button, indicating that the app focusses another flow.
     * If chosen, the action needs to be handled in [IAvFlowDelegate.avScanDidCompleteWithResult].
     * @property IN_APP_BROWSER Opens the campaign's URL in an in-app browser while keeping the
     * [AvScanActivity] open in the background.
     * It depends on the service.
     */
    enum class AvScanCampaignAction {
        /**
         * UNDEFINED and SKIP mean the same as in AvScanResultAction, applied to campaign outcomes.
         * IN_APP_BROWSER keeps AvScanActivity alive in the background while the campaign URL is
         * shown.
         */
        UNDEFINED, SKIP, IN_APP_BROWSER
    }
}
