package com.torroren.android.sdk.commons;

import java.util.UUID;

/**
 * Random values for requests.
 */
public final class Random {

    private Random() {
    }

    /**
     * @return A fresh random key (a UUID in its 36-character text form) that identifies one
     * request across retries and transports.
     */
    public static String generateIdempotencyKey() {
        return UUID.randomUUID().toString();
    }
}
