package com.torroren.avcore.legacy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the legacy core's network entry points (class NetworkControlLegacy of the native
 * library "avcore-wrapper"), which cannot be had.
 *
 * The legacy core stand-in (CoreLegacy) registers a handler for each request it hands to
 * INetworkDelegateLegacy.sendNetworkRequest; the SDK answers through done or failed with that
 * handler, on any thread, and the answer goes back to the core that asked. Unknown or already
 * answered handlers are ignored.
 */
public class NetworkControlLegacy {
    public enum NetworkErrorCode {
        NoError,
        OtherError
    }

    /** What a core does with the answer to one of its requests. */
    interface Answer {
        void done(byte[] response);

        void failed(NetworkErrorCode errorCode, int responseCode);
    }

    private static final Map<Long, Answer> PENDING = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLER = new AtomicLong(1);

    static long register(Answer answer) {
        long handler = NEXT_HANDLER.getAndIncrement();
        PENDING.put(handler, answer);
        return handler;
    }

    static void forget(long handler) {
        PENDING.remove(handler);
    }

    public static void done(long handler, byte[] response) {
        Answer answer = PENDING.remove(handler);
        if (answer != null) {
            answer.done(response);
        }
    }

    public static void failed(long handler, NetworkErrorCode errorCode, int responseCode) {
        Answer answer = PENDING.remove(handler);
        if (answer != null) {
            answer.failed(errorCode, responseCode);
        }
    }
}
