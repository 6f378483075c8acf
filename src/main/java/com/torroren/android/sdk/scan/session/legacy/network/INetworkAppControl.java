package com.torroren.android.sdk.scan.session.legacy.network;

import com.torroren.android.sdk.integration.configs.AvSecurityPolicy;

/**
 * The SDK side of the legacy core's network: set up before a core starts, stopped when it ends.
 */
public interface INetworkAppControl {

    /**
     * @param ssdpServerName name (key) of the UDP server, used only when UDP is allowed
     * @param transportProtocolRequirement which transports the security policy allows
     */
    void init(String ssdpServerName, AvSecurityPolicy.TransportProtocolRequirement transportProtocolRequirement);

    /**
     * Cancels the requests still running; their results no longer reach the core.
     */
    void stop();
}
