package com.torroren.android.sdk.scan.session.legacy.network.request;

import android.content.Context;

import app.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends a request as one UDP datagram to the host and port of its URL: the idempotency key, a
 * newline, the URL, a newline, then the request bytes. A reply datagram that starts with the same
 * key and a newline carries the response in the bytes after it. Each exchange runs on its own
 * thread, so processRequest returns at once. Only an answer is reported: a lost datagram, a
 * refused port or a timeout leaves the request to TCP, which NetworkAppControlLegacy always sends
 * as well.
 */
public class UdpRequest implements INetworkRequest {

    /** Milliseconds to wait for a reply before checking whether the request is still open. */
    static int RECEIVE_TIMEOUT = 3 * 1000;
    private static final int MAX_DATAGRAM_SIZE = 65507;

    RequestCallback requestCallback;
    ConcurrentHashMap<String, NetworkAppControlLegacy.RequestMetaData> requestMetaDataMap;
    protected final List<DatagramSocket> sockets = new ArrayList<>();

    @Override
    public void init(RequestCallback requestCallback,
                     ConcurrentHashMap<String, NetworkAppControlLegacy.RequestMetaData> requestMetaDataMap,
                     String serverName) {
        AppLogger.Companion.logTrace("UdpRequest, init for server " + serverName);
        this.requestCallback = requestCallback;
        this.requestMetaDataMap = requestMetaDataMap;
    }

    @Override
    public void processRequest(Context context, NetworkAppControlLegacy.RequestMetaData requestMetaData) {
        AppLogger.Companion.logTrace("UdpRequest, processRequest");
        new Thread(() -> exchange(requestMetaData)).start();
    }

    private void exchange(NetworkAppControlLegacy.RequestMetaData requestMetaData) {
        URL url = requestMetaData.requestUrl;
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        byte[] prefix = (requestMetaData.idempotencyKey + "\n").getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(prefix, 0, prefix.length);
        byte[] urlLine = (url + "\n").getBytes(StandardCharsets.UTF_8);
        packet.write(urlLine, 0, urlLine.length);
        packet.write(requestMetaData.requestData, 0, requestMetaData.requestData.length);

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            synchronized (sockets) {
                sockets.add(socket);
            }
            socket.connect(new InetSocketAddress(url.getHost(), port));
            socket.setSoTimeout(RECEIVE_TIMEOUT);
            socket.send(new DatagramPacket(packet.toByteArray(), packet.size()));

            byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
            // Replies to other requests are skipped. Waiting ends once the request has been
            // answered, by either transport.
            while (requestMetaDataMap.containsKey(requestMetaData.idempotencyKey)) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                }
                if (reply.getLength() >= prefix.length
                        && Arrays.equals(Arrays.copyOfRange(buffer, 0, prefix.length), prefix)) {
                    requestCallback.done(NetworkAppControlLegacy.RequestType.UDP,
                            Arrays.copyOfRange(buffer, prefix.length, reply.getLength()), requestMetaData);
                    return;
                }
            }
        } catch (IOException e) {
            AppLogger.Companion.logTrace("UdpRequest, no answer over UDP: " + e.getMessage());
        } finally {
            if (socket != null) {
                synchronized (sockets) {
                    sockets.remove(socket);
                }
                socket.close();
            }
        }
    }

    /**
     * Closing the sockets ends the waiting exchanges without a result.
     */
    @Override
    public void stop() {
        synchronized (sockets) {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }
    }
}
