/*
 * Records how far into an OkHttp call each phase happened, as a list of one-key JSON objects.
 * Every overridden callback passes its event name to writeEvent, which appends {eventName: seconds
 * since the latest callStart} to the JSONArray handed in by the creator. The creator keeps that
 * array and reads it once the call is over. The start time is a single field, so one listener
 * instance should serve one call at a time. Otherwise offsets from overlapping calls would be
 * measured against whichever call started last.
 */
package com.torroren.android.sdk.scan.session.legacy.network;

import app.log.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEventListener extends EventListener {
    /**
     * Owned by the creator; entries are appended in the order OkHttp fires the events.
     */
    JSONArray jsonArray;
    /**
     * System.nanoTime() of the latest callStart; the zero point for every offset written after it.
     */
    long callStartNanos;

    public NetworkEventListener(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    /**
     * Example: callStart at 5,000,000,000 ns and dnsEnd at 5,012,000,000 ns give {"callStart":0.0}
     * followed by {"dnsEnd":0.012}.
     */
    private void writeEvent(String method) {
        long nowNanos = System.nanoTime();
        // The reset happens before the difference is taken, so callStart itself is always recorded
        // as 0.
        if (method.equals("callStart"))
            callStartNanos = nowNanos;
        long diff = nowNanos - callStartNanos;

        JSONObject jsonObject = new JSONObject();
        try {
            // Dividing by the double 1e9 keeps fractions of a second; 12,000,000 ns becomes 0.012
            // rather than 0.
            jsonObject.put(method, diff / 1e9);
        } catch (JSONException e) {
            AppLogger.Companion.logError("NetworkEventListener", e);
        }
        // The object is appended even when put threw, which leaves an empty {} in the list.
        jsonArray.put(jsonObject);
    }

    @Override
    public void callEnd(Call call) {
        writeEvent("callEnd");
    }

    @Override
    public void callFailed(Call call, IOException e) {
        writeEvent("callFailed");
    }

    @Override
    public void callStart(Call call) {
        // Sets the origin for every later offset in this call's timeline.
        writeEvent("callStart");
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        writeEvent("connectEnd");
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException e) {
        writeEvent("connectFailed");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        writeEvent("connectStart");
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        writeEvent("connectionAcquired");
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        writeEvent("connectionReleased");
    }

    @Override
    public void dnsEnd(Call call, String s, List<InetAddress> list) {
        writeEvent("dnsEnd");
    }

    @Override
    public void dnsStart(Call call, String s) {
        writeEvent("dnsStart");
    }

    @Override
    public void requestBodyEnd(Call call, long l) {
        writeEvent("requestBodyEnd");
    }

    @Override
    public void requestBodyStart(Call call) {
        writeEvent("requestBodyStart");
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        writeEvent("requestHeadersEnd");
    }

    @Override
    public void requestHeadersStart(Call call) {
        writeEvent("requestHeadersStart");
    }

    @Override
    public void responseBodyEnd(Call call, long l) {
        writeEvent("responseBodyEnd");
    }

    @Override
    public void responseBodyStart(Call call) {
        writeEvent("responseBodyStart");
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        writeEvent("responseHeadersEnd");
    }

    @Override
    public void responseHeadersStart(Call call) {
        writeEvent("responseHeadersStart");
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        writeEvent("secureConnectEnd");
    }

    @Override
    public void secureConnectStart(Call call) {
        writeEvent("secureConnectStart");
    }
}
