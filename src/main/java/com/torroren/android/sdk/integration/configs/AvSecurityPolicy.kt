package com.torroren.android.sdk.integration.configs

import java.io.Serializable

/**
 * Configuration object for the client's security policy, as defined in the service contract.
 */
open class AvSecurityPolicy : Serializable {

    /**
     * Transport the scan's requests to the verification backend must use.
     *
     * @property TransportProtocolRequirementNone Any transport: UDP is tried first where it fits.
     * @property TransportProtocolRequirementTcp Only HTTPS over TCP.
     */
    enum class TransportProtocolRequirement {
        TransportProtocolRequirementNone, TransportProtocolRequirementTcp
    }

    /**
     * @return The transport requirement for the legacy scan's requests.
     */
    open fun avasTransportProtocolRequirement(): TransportProtocolRequirement {
        return TransportProtocolRequirement.TransportProtocolRequirementNone
    }

    /**
     * @return Whether the device's location may be sent with a scan (asks for the location permission).
     */
    open fun isLocationDataSubmissionActive(): Boolean {
        return false
    }
}
