package com.torroren.android.sdk.scan.session.legacy.network.request;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One transport for the legacy core's requests. A request is open while its idempotency key is in
 * the shared map; its result goes to the callback.
 */
public interface INetworkRequest {

    void init(RequestCallback requestCallback,
              ConcurrentHashMap<String, NetworkAppControlLegacy.RequestMetaData> requestMetaDataMap,
              String serverName);

    void processRequest(Context context, NetworkAppControlLegacy.RequestMetaData requestMetaData);

    void stop();
}
