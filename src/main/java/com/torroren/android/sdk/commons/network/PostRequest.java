/*
 * Holds the OkHttp client that POST request subclasses share, built from three static timeout
 * values given in milliseconds. okHttpClient is only set once afterInject() runs, so a subclass
 * must call it before sending anything.
 */
package com.torroren.android.sdk.commons.network;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Base for POST requests, holds the shared HTTP client
 */
public class PostRequest {

    /**
     * These are static and not final, so a change affects only clients built by later
     * afterInject() calls, never a client already built.
     */
    public static int REQUEST_CONNECT_TIMEOUT = 10000;
    public static int REQUEST_WRITE_TIMEOUT = 10000;
    public static int REQUEST_READ_TIMEOUT = 30000;
    protected SSLContext sslContext;
    protected OkHttpClient okHttpClient;
    /**
     * Builds the HTTP client, to be called once dependencies have been injected
     */

     public void afterInject() {
        // Protocols are listed in preference order. Each call makes a new ConnectionPool, so each
        // instance pools its connections apart from other instances.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(REQUEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(REQUEST_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(REQUEST_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool())
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.SPDY_3, Protocol.HTTP_1_1))
                .build();
        }
    }
