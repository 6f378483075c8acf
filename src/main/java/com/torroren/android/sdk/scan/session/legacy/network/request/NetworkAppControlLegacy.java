/*
 * Routes each outgoing request over UDP, HTTPS or both, and passes only the first accepted result
 * for each request back to CoreLegacy. sendNetworkRequest registers a RequestMetaData under a
 * fresh idempotency key in requestMetaDataMap, a map both transports share. A small request, sent
 * with no transport requirement to a host not marked broken, goes to UDP and then to HTTPS; any
 * other request goes to HTTPS alone. requestCallback accepts the first result for a key and
 * removes the key, so later results are dropped and HTTPS retries stop. It also records per host
 * whether TCP answered first. init must run before any send, since it creates udpBrokenMap and
 * hands the callback to the transports.
 */
package com.torroren.android.sdk.scan.session.legacy.network.request;

import app.log.AppLogger;

import android.content.Context;

import com.torroren.android.sdk.commons.Random;
import com.torroren.android.sdk.integration.configs.AvSecurityPolicy;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.legacy.network.INetworkAppControl;
import com.torroren.avcore.legacy.INetworkDelegateLegacy;
import com.torroren.avcore.legacy.NetworkControlLegacy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkAppControlLegacy implements INetworkDelegateLegacy, INetworkAppControl {
    protected HttpsTcpRequest httpsTcpRequest;
    protected UdpRequest udpRequest;
    /**
     * Per host, true when the last accepted result for a UDP-eligible request came over TCP. A
     * true value sends later requests to that host over HTTPS only.
     */
    protected ConcurrentHashMap<String, Boolean> udpBrokenMap;
    public CoreDelegateLegacy coreDelegate;
    protected CoreLegacy coreControlLegacy;
    private AvSecurityPolicy.TransportProtocolRequirement transportProtocolRequirement;
    /**
     * Pending requests by idempotency key; a key is removed when its first result is accepted.
     */
    protected ConcurrentHashMap<String, RequestMetaData> requestMetaDataMap = new ConcurrentHashMap<>();

    /**
     * Values are in milliseconds and are read by HttpsTcpRequest.afterInject.
     */
    static int REQUEST_CONNECT_TIMEOUT = 10 * 1000;
    static int REQUEST_READ_TIMEOUT = 30 * 1000;
    static int REQUEST_WRITE_TIMEOUT = 10 * 1000;

    public enum RequestType {
        UDP, TCP
    }

    public static class RequestMetaData {
        public long handler;
        public URL requestUrl;
        public byte[] requestData;
        public String idempotencyKey;
        /**
         * Set once at send time by isSuitableForUDP; only these requests update udpBrokenMap.
         */
        public boolean suitableForUDP;

        public RequestMetaData(long handler, URL url, byte[] data, String idempotencyKey, boolean suitableForUDP) {
            this.handler = handler;
            this.idempotencyKey = idempotencyKey;
            this.requestUrl = url;
            this.requestData = data;
            this.suitableForUDP = suitableForUDP;
        }
    }

    /**
     * Both transports report through this one object. Locking on the request's metadata makes the
     * check-and-remove in handleResponseConnection atomic for each request. So a UDP result and a
     * TCP result that arrive together cannot both pass.
     */
    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void done(NetworkAppControlLegacy.RequestType requestType, byte[] response, RequestMetaData requestMetaData) {
            synchronized (requestMetaData) {
                if (handleResponseConnection(requestType, requestMetaData)) {
                    AppLogger.Companion.logTrace("NetworkAppDelegate, done: " + requestType + " idemp:" + requestMetaData.idempotencyKey);
                    CoreLegacy.telemetryValue(TelemetryKey.A_NETWORK_USED_PROTO.toString(), requestType + "," + requestMetaData.requestUrl.toString());
                    coreControlLegacy.networkRequestDone(requestMetaData.handler, response);
                }
            }
        }

        @Override
        public void failed(NetworkAppControlLegacy.RequestType requestType,
                           NetworkControlLegacy.NetworkErrorCode errorCode,
                           int httpsStatusCode, RequestMetaData requestMetaData) {
            // A failure can win the race as well: if it arrives first, a later success for the
            // same key is dropped.
            synchronized (requestMetaData) {
                if (handleResponseConnection(requestType, requestMetaData)) {
                    AppLogger.Companion.logTrace("NetworkAppDelegate, failed: " + requestType + " idemp:" + requestMetaData.idempotencyKey);
                    coreControlLegacy.networkRequestFailed(requestMetaData.handler, errorCode, httpsStatusCode);
                }
            }
        }

        @Override
        public void certificateOutOfDate() {
            coreDelegate.getFlowController().showUpdateRequired();
        }
    };

    /**
     * Returns true only for the first result of a key. Example: UDP answers first, so the key is
     * removed and the host is marked false. The HTTPS result for the same key then finds no key
     * and returns false.
     */
    protected boolean handleResponseConnection(RequestType requestType,
                                               RequestMetaData requestMetaData) {
        if (!requestMetaDataMap.containsKey(requestMetaData.idempotencyKey)) {
            AppLogger.Companion.logWarning("AV-SDK, NetworkAppDelegate: Dropping packet for unkown request; probably a duplicate");
            return false;
        }
        requestMetaDataMap.remove(requestMetaData.idempotencyKey);
        if (requestMetaData.suitableForUDP){
            updateUdpBrokenIfNotAvailable(requestMetaData.requestUrl.getHost(),
                    requestType == RequestType.TCP);
        }
        return true;
    }

    public void httpsTcpRequestDelayed(Context context, RequestMetaData requestMetaData) {
        if (requestMetaDataMap.containsKey(requestMetaData.idempotencyKey))
            httpsTcpRequest.processRequest(context, requestMetaData);

        // if this request is already done, the request meta data is missing
    }

    /**
     * Adds up the bytes of the key, the URL text and the body. Example: a 20-byte key, a 50-byte
     * URL and a 1,300-byte body total 1,370 and qualify; a 1,340-byte body totals 1,410 and is
     * sent over HTTPS only.
     */
    private boolean isSuitableForUDP(String idempotencyKey, URL requestUrl, byte[] requestData) {
        return idempotencyKey.getBytes().length + requestUrl.toString().getBytes().length + requestData.length < 1400;
    }

    private boolean isUdpBrokenForHostname(String hostname) {
        Boolean udpBroken;
        // A host with no entry counts as not broken.
        synchronized (udpBrokenMap) {
            udpBroken = udpBrokenMap.get(hostname);
        }
        return udpBroken != null && udpBroken;
    }

    private void updateUdpBrokenIfNotAvailable(String hostname, boolean isBroken) {
        synchronized (udpBrokenMap) {
            udpBrokenMap.put(hostname, isBroken);
        }
    }

    @Override
    public void init(String ssdpServerName,
                     AvSecurityPolicy.TransportProtocolRequirement transportProtocolRequirement) {
        AppLogger.Companion.logTrace("NetworkAppDelegate, init");
        this.transportProtocolRequirement = transportProtocolRequirement;
        udpBrokenMap = new ConcurrentHashMap<>();
        httpsTcpRequest.init(requestCallback, requestMetaDataMap, null);
        // UDP is set up only when no transport requirement is given. sendNetworkRequest applies
        // the same test, so UDP is never used otherwise.
        if (transportProtocolRequirement == AvSecurityPolicy.TransportProtocolRequirement.TransportProtocolRequirementNone) {
            // A null server name falls back to the built-in default.
            if (ssdpServerName == null)
                ssdpServerName = "6950deef50787f48f82365ab36cb715e2d1da77061bda2def2ce1514678acd50";
            udpRequest.init(requestCallback, requestMetaDataMap, ssdpServerName);
        }
    }

    @Override
    public void sendNetworkRequest(long handler, String url, byte[] packet) {
        try {
            URL requestUrl = new URL(url);
            String idempotencyKey = Random.generateIdempotencyKey();
            AppLogger.Companion.logTrace("NetworkAppDelegate, sendSecurePacket to " + requestUrl.toString() + "; idemp:" + idempotencyKey);
            boolean suitableForUDP = isSuitableForUDP(idempotencyKey, requestUrl, packet);
            RequestMetaData requestMetaData = new RequestMetaData(handler, requestUrl, packet, idempotencyKey, suitableForUDP);
            // The request is registered before dispatch, so the interceptor's key check and
            // handleResponseConnection can find it.
            requestMetaDataMap.put(idempotencyKey, requestMetaData);

            // HTTPS alone if the request is too large, TCP won last time for this host, or a
            // transport requirement is set; otherwise UDP first, then HTTPS if the key is still
            // pending.
            if (!(requestMetaData.suitableForUDP) || isUdpBrokenForHostname(requestUrl.getHost()) ||
                    transportProtocolRequirement != AvSecurityPolicy.TransportProtocolRequirement.TransportProtocolRequirementNone) {
                httpsTcpRequest.processRequest(coreControlLegacy.getContext(), requestMetaData);
            } else {
                udpRequest.processRequest(coreControlLegacy.getContext(), requestMetaData);
                httpsTcpRequestDelayed(coreControlLegacy.getContext(), requestMetaData);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is only logged; nothing is registered or sent.
            AppLogger.Companion.logError("HttpsTcpRequest, URL exception ", e);
            CoreLegacy.telemetryEvent("HttpsTcpRequest, client setup failed");
        }
    }

    @Override
    public void stop() {
        // Only in-flight calls are cancelled; keys still pending stay in requestMetaDataMap.
        httpsTcpRequest.stop();
        udpRequest.stop();
    }
}
