package com.torroren.android.sdk.scan.session.legacy.network.request;

import com.torroren.avcore.legacy.NetworkControlLegacy;

/**
 * Where a transport reports the outcome of a request.
 */
public interface RequestCallback {

    void done(NetworkAppControlLegacy.RequestType requestType, byte[] response,
              NetworkAppControlLegacy.RequestMetaData requestMetaData);

    /**
     * @param httpsStatusCode the HTTP status, or 0 when no response was received
     */
    void failed(NetworkAppControlLegacy.RequestType requestType, NetworkControlLegacy.NetworkErrorCode errorCode,
                int httpsStatusCode, NetworkAppControlLegacy.RequestMetaData requestMetaData);

    void certificateOutOfDate();
}
