package com.torroren.avcore.legacy;

import com.torroren.avcore.dtos.AuthenticationResult;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.QrFrames;

/**
 * STAND-IN for the native legacy core (class CoreLegacy of the library "avcore-wrapper"), which
 * cannot be had.
 *
 * It reads a QR code from the luminance of the posted NV21 frames (ZXing) and asks the
 * verification server only through the SDK's own network path: INetworkDelegateLegacy
 * .sendNetworkRequest(handler, url, packet), answered by NetworkControlLegacy.done/failed(handler,
 * ...). The URLs are the first endpoint of the settings JSON the SDK hands over
 * ({"install_id", "endpoints": [...]}) followed by "session" or "verify" (stubs/README.md gives the
 * wire format).
 *
 * Calls, in the order CoreDelegateLegacy expects: start() opens a session (networkBusyStateChanged
 * around each request), writeSettings with the install id, stateChanged(FindingLabel); frames are
 * read until one holds a code (a frame without one waits for the next); then labelDetected(), the
 * verify request, stateChanged(Authenticating) (slid, raw code and incident configuration set) and
 * stateChanged(AuthenticationCompleted) (authentication result and campaign configuration set).
 * Failures: no answer -> NetworkError, HTTP 401 -> UpdateRequired, another status or an unreadable
 * answer -> Error (with getErrorLog()).
 *
 * Network work and delegate calls run on one Java thread of the core; postFrame reads frames on the
 * caller's thread.
 */
public class CoreLegacy {
    public enum FrameEncoding {
        NV21
    }

    public static class Viewport {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public enum LocationSource {
        Undefined,
        Network,
        GPS,
        Fused
    }

    /** What getCodeRawData holds: printable ASCII text, or other bytes. */
    public enum CodeRawType {
        Undefined,
        Text,
        Binary
    }

    public static class InitializationData {
        public int appType;
        public String apiKey;
        public String appVersion;
        public String deviceData;
        public String userData;
        public String settings;
        public double exposureP;
        public double exposureI;
        public double exposureD;
    }

    /** Where the result screen and the campaign lead. */
    public static class CampaignConfiguration {
        /** "skip", "default_authentic", "default_counterfeit" or a URL. */
        public String resultViewUrl;
        public String campaignUrl;
    }

    private enum Phase { IDLE, CONNECTING, FINDING, VERIFYING, DONE }

    private static volatile String errorLog = "";

    private final InitializationData initData;
    private final ICoreDelegateLegacy delegate;
    private final INetworkDelegateLegacy network;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "core-legacy-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Long> handlers = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean reading = new AtomicBoolean(false);
    private volatile boolean closed;
    private Phase phase = Phase.IDLE;

    private String endpoint;
    private JSONArray endpoints;
    private volatile String installId = "";
    private volatile String sessionId = "";
    private volatile String slid = "";
    private volatile byte[] codeRawData = new byte[0];
    private volatile CodeRawType codeRawType = CodeRawType.Undefined;
    private volatile String incidentConfiguration = "";
    private volatile AuthenticationResult authenticationResult;
    private volatile CampaignConfiguration campaignConfiguration;

    public CoreLegacy(InitializationData initData, ICoreDelegateLegacy delegate,
                      INetworkDelegateLegacy network, ICoreCameraDelegateLegacy camera) {
        this.initData = initData;
        this.delegate = delegate;
        this.network = network;
    }

    // ---- life cycle ----

    public void start() {
        synchronized (this) {
            if (phase != Phase.IDLE) {
                return;
            }
            phase = Phase.CONNECTING;
        }
        onWorker(this::openSession);
    }

    /** Stops the core; no delegate call and no answer reaches it afterwards. */
    @Override
    public void finalize() {
        closed = true;
        worker.shutdownNow();
        for (Long h : handlers) {
            NetworkControlLegacy.forget(h);
        }
        handlers.clear();
    }

    public static String getErrorLog() {
        return errorLog;
    }

    // ---- frames ----

    public void postFrame(FrameEncoding encoding, byte[] frame, int width, int height, Viewport viewport, boolean flag) {
        if (encoding != FrameEncoding.NV21) {
            throw new IllegalArgumentException("unsupported frame encoding " + encoding);
        }
        synchronized (this) {
            if (phase != Phase.FINDING) {
                return;
            }
        }
        // one frame at a time; frames arriving meanwhile are dropped
        if (!reading.compareAndSet(false, true)) {
            return;
        }
        QrFrames.Code code;
        try {
            code = QrFrames.read(frame, width, height);
        } finally {
            reading.set(false);
        }
        if (code == null) {
            return;
        }
        synchronized (this) {
            if (phase != Phase.FINDING) {
                return;
            }
            phase = Phase.VERIFYING;
        }
        onWorker(() -> {
            if (!closed) {
                delegate.labelDetected();
            }
            verify(code.text);
        });
    }

    /** The first plane is the luminance, width * height bytes. */
    public void postFrameBufferBased(FrameEncoding encoding, ByteBuffer firstPlane, ByteBuffer secondPlane,
                                     ByteBuffer thirdPlane, int width, int height, Viewport viewport, boolean flag) {
        ByteBuffer y = firstPlane.duplicate();
        byte[] luminance = new byte[Math.min(y.remaining(), width * height)];
        y.get(luminance);
        postFrame(encoding, luminance, width, height, viewport, flag);
    }

    // ---- inputs without effect on the stand-in ----

    public void setLocation(float latitude, float longitude, LocationSource source) {
    }

    public void configureRecording(String target, long limit, String[] options, boolean enabled) {
    }

    public void telemetryEvent(String event) {
    }

    public void telemetryStart(String event) {
    }

    public void telemetryStop(String event) {
    }

    public void telemetryEventValue(String event, String value) {
    }

    // ---- what the session found ----

    public String getInstallId() {
        return installId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The label id in base 36, "" when the code is no label. */
    public String getSlid() {
        return slid;
    }

    public byte[] getCodeRawData() {
        return codeRawData;
    }

    public CodeRawType getCodeRawType() {
        return codeRawType;
    }

    /** {"incident": [IncidentSection values]}. */
    public String getIncidentConfiguration() {
        return incidentConfiguration;
    }

    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    public CampaignConfiguration getCampaignConfiguration() {
        return campaignConfiguration;
    }

    // ---- the session ----

    private interface Work {
        void run() throws JSONException;
    }

    private interface OnAnswer {
        void run(JSONObject answer) throws JSONException;
    }

    private void onWorker(Work work) {
        if (closed) {
            return;
        }
        worker.execute(() -> {
            try {
                work.run();
            } catch (JSONException | IllegalArgumentException e) {
                fail(StateLegacy.Error, String.valueOf(e.getMessage()));
            }
        });
    }

    private void openSession() throws JSONException {
        JSONObject settings = new JSONObject(initData.settings);
        endpoints = settings.getJSONArray("endpoints");
        if (endpoints.length() == 0) {
            throw new IllegalArgumentException("no endpoint in the core settings");
        }
        endpoint = endpoints.getString(0);
        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }
        JSONObject request = new JSONObject();
        request.put("api_key", initData.apiKey);
        request.put("role", "legacy");
        if (settings.has("install_id")) {
            request.put("install_id", settings.getString("install_id"));
        }
        send("session", request, answer -> {
            sessionId = answer.getString("session_id");
            installId = answer.getString("install_id");
            JSONObject written = new JSONObject();
            written.put("install_id", installId);
            written.put("endpoints", endpoints);
            if (closed) {
                return;
            }
            delegate.writeSettings(written.toString());
            synchronized (this) {
                phase = Phase.FINDING;
            }
            delegate.stateChanged(StateLegacy.FindingLabel, false);
        });
    }

    private void verify(String code) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("api_key", initData.apiKey);
        request.put("session_id", sessionId);
        request.put("code", code);
        send("verify", request, answer -> {
            AuthenticationResult result = AuthenticationResult.valueOf(answer.getString("auth_result"));
            slid = answer.isNull("slid") ? "" : answer.getString("slid");
            byte[] raw = code.getBytes(StandardCharsets.UTF_8);
            codeRawData = raw;
            codeRawType = isPrintableAscii(raw) ? CodeRawType.Text : CodeRawType.Binary;
            JSONObject incident = new JSONObject();
            incident.put("incident", answer.optJSONArray("incident") == null ? new JSONArray() : answer.getJSONArray("incident"));
            incidentConfiguration = incident.toString();
            if (closed) {
                return;
            }
            delegate.stateChanged(StateLegacy.Authenticating, true);
            CampaignConfiguration campaign = new CampaignConfiguration();
            campaign.resultViewUrl = answer.isNull("result_url") ? "" : answer.getString("result_url");
            campaign.campaignUrl = answer.isNull("campaign_url") ? null : answer.getString("campaign_url");
            campaignConfiguration = campaign;
            authenticationResult = result;
            synchronized (this) {
                phase = Phase.DONE;
            }
            if (!closed) {
                delegate.stateChanged(StateLegacy.AuthenticationCompleted, true);
            }
        });
    }

    /** Hands one request to the SDK's network path; the answer comes back on the core's thread. */
    private void send(String path, JSONObject request, OnAnswer onAnswer) {
        long[] handler = new long[1];
        handler[0] = NetworkControlLegacy.register(new NetworkControlLegacy.Answer() {
            @Override
            public void done(byte[] response) {
                handlers.remove(handler[0]);
                onWorker(() -> {
                    busy(false);
                    onAnswer.run(new JSONObject(new String(response, StandardCharsets.UTF_8)));
                });
            }

            @Override
            public void failed(NetworkControlLegacy.NetworkErrorCode errorCode, int responseCode) {
                handlers.remove(handler[0]);
                onWorker(() -> {
                    busy(false);
                    if (errorCode == NetworkControlLegacy.NetworkErrorCode.OtherError) {
                        fail(StateLegacy.NetworkError, "no answer from " + endpoint + path);
                    } else if (responseCode == 401) {
                        fail(StateLegacy.UpdateRequired, "HTTP 401 from " + endpoint + path);
                    } else {
                        fail(StateLegacy.Error, "HTTP " + responseCode + " from " + endpoint + path);
                    }
                });
            }
        });
        handlers.add(handler[0]);
        busy(true);
        network.sendNetworkRequest(handler[0], endpoint + path, request.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void busy(boolean isBusy) {
        if (!closed) {
            delegate.networkBusyStateChanged(isBusy);
        }
    }

    private void fail(StateLegacy state, String message) {
        errorLog = message;
        synchronized (this) {
            phase = Phase.DONE;
        }
        if (!closed) {
            delegate.stateChanged(state, false);
        }
    }

    private static boolean isPrintableAscii(byte[] data) {
        for (byte b : data) {
            if (b < 32 || b > 126) {
                return false;
            }
        }
        return data.length > 0;
    }
}
