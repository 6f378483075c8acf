package com.torroren.android.sdk.integration.configs

import android.content.Context
import java.io.Serializable

/**
 * Configuration object for setting up the camera settings, the managed provisioning, etc.
 */
open class AvScanConfig : Serializable {
    /**
     * Modes for configuring attestation on the verification backend.
     *
     * @property NONE No attestation is used.
     * @property MANAGED Authenticity signatures are created by the managed provisioning backend
     * and verified accordingly the verification backend.
     * @property CMS The customer's provided signature certificate will be used on top of the randomness hash
     * to create a signature in CMS format and verified accordingly by the verification backend.
     */
    enum class AvAttestationMode {
        /**
         * Only CMS uses attestationCert; NONE and MANAGED need no certificate.
         */
        NONE, MANAGED, CMS
    }

    enum class AvLabelType {
        GENERIC, Q_TAG, D_TAG
    }

    enum class AvLabelLayout {
        HORIZONTAL, VERTICAL
    }

    enum class AvScanDesign {
        GENERIC_WITH_SCAN_ASSISTANT, GENERIC, CHEQUE_CARD_BACK
    }

    /**
     * @return Set scan design.
     */
    open fun scanDesign(): AvScanDesign {
        // The class is Serializable, so fields added by subclasses must be serializable too, or
        // writing the config fails with NotSerializableException.
        return AvScanDesign.GENERIC_WITH_SCAN_ASSISTANT
    }

    /**
     * Set this if you want to use the managed provisioning backend.
     *
     * @return API key token.
     */
    open fun apiKey(): String? {
        // null means the managed provisioning backend is not used; return the API key to enable
        // it.
        return null
    }

    /**
     * @return AvCameraConfig All camera configuration parameters. May be used to set focal depth or resolution of the preview.
     */
    open fun cameraConfig(): AvCameraConfig {
        // A new AvCameraConfig is built on every call, so changes to a returned instance are lost;
        // override this method to change camera settings.
        return AvCameraConfig()
    }

    /**
     * @return Whether the scanning process should be visible or not.
     */
    open fun isDebugViewOn(): Boolean {
        return false
    }


    /*
     *  SDK FEEDBACK
     */
    /**
     * @return Whether haptic feedback is allowed or not.
     */
    open fun isHapticFeedbackEnabled(context: Context): Boolean {
        return true
    }

    /**
     * @return SDK's sound feedback during scanning. Use to enhance the SDK's user experience.
     */
    open fun isAcousticFeedbackEnabled(context: Context): Boolean {
        return true
    }

    /**
     * @return SDK's visual feedback during scanning. Use to enhance the SDK's user experience.
     */
    open fun isVisualFeedbackEnabled(context: Context): Boolean {
        return true
    }

    /**
     * @return Whether automatic campaign forwarding is enabled or not.
     */
    open fun isAutomaticCampaignForwardingEnabled(): Boolean {
        return true
    }

    /**
     * If set to true, push notifications are sent to the push listeners defined in the SDK.
     *
     * @return Whether push notifications are supported or not.
     */
    open fun isPushNotificationOn(): Boolean {
        return false
    }

    /**
     * Only set in consultation with support.
     * @return List of potential testing endpoints.
     */
    open fun testingEndpoints(): List<String>? {
        return null
    }

    /**
     * Set through the security policy defined in the service contract.
     *
     * @return The attestation mode to be used for the scan.
     */
    open fun attestationMode(): AvAttestationMode {
        return AvAttestationMode.NONE
    }

    /**
     * @return Attestation cert for Certificate Modes only.
     */
    open fun attestationCert(): String? {
        return null
    }

    /**
     * @return appStoreURL Play store link for app,
     * only use if outdated error messages shall provide a link to the play store.
     */
    open fun appStoreURL(): String? {
        return null
    }

    /**
     * @return labelType QR code or D-Tag, or generic for both.
     */
    open fun labelType(): AvLabelType {
        // GENERIC accepts both Q and D tags; pick a specific type only if just one kind is
        // scanned.
        return AvLabelType.GENERIC
    }

    /**
     * @return labelLayout Cheque cards or other design layouts.
     */
    open fun labelLayout(): AvLabelLayout {
        return AvLabelLayout.HORIZONTAL
    }

    /*
     *  SECURITY SDK SETUP
     */
    /**
     * Only usable in consultation with support.
     *
     * @return Set of RSA public keys used for HPTS session to verification communications.
     */
    open fun sessionCertificateV10(): Array<String>? {
        return null
    }

    /**
     * Only usable in consultation with support.
     *
     * @return Set of RSA public keys used for HPTS to verification communications.
     */
    open fun sessionCertificateV11(): Array<String>? {
        return null
    }

    /**
     * Only usable in consultation with support.
     *
     * @return Asymmetric RSA public key represented as a PEM string.
     */
    open fun sessionV10UdpPublicKey(): String? {
        return null
    }

    /**
     * Used to define the locale configuration.
     * See [AvLocaleConfig]
     *
     * @return The `AvLocaleConfig` to be used for the supported languages in the SDK.
     *
     * @see AvLocaleConfig
     */
    open fun localeConfig(): AvLocaleConfig {
        // A fresh default instance on every call, as with cameraConfig; override to change it.
        return AvLocaleConfig()
    }

    /**
     * Used to define the security policy configuration.
     * See [AvSecurityPolicy]
     *
     * @return The `AvSecurityPolicy` to be used for the client's security policy configuration.
     *
     * @see AvSecurityPolicy
     */
    open fun securityPolicy(): AvSecurityPolicy {
        // A fresh default instance on every call; override to change the policy.
        return AvSecurityPolicy()
    }
}
