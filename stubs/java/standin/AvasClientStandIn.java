package standin;

import com.torroren.avas.AvasClient;
import com.torroren.avas.IAvasDelegate;
import com.torroren.avas.dtos.AvasState;
import com.torroren.avas.dtos.Configuration;
import com.torroren.avas.dtos.ErrorCode;
import com.torroren.avas.dtos.GeoLocation;
import com.torroren.avas.dtos.IncidentSection;
import com.torroren.avas.dtos.LabelData;
import com.torroren.avcore.dtos.AuthenticationResult;
import com.torroren.commons.dtos.PieceOfIntelligence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * STAND-IN for the AVAS client inside the native library "avcore-wrapper" (the client of the
 * verification service), which cannot be had. stubs/native/avcore-wrapper.c forwards the natives of
 * com.torroren.avas.AvasClient here, on the calling thread; the work runs on one Java thread per
 * client, which is also the thread of every IAvasDelegate call.
 *
 * Calls, in the order AvScanSession expects:
 * start() asks the server for a session (POST {endpoint}session) and then reports
 * avasStateChanged(READY), avasSessionStarted(endpoint host, session id, install id) and
 * avasTccReceived(tcc); sendPoI() with the core's code (topic "code") asks the server for the verdict
 * (POST {endpoint}verify) and reports avasLabelDataReceived (for a label) and avasPoiReceived with
 * the verdict (topic "verdict"); sendParticipantResult() ends the session with avasSessionEnded(the
 * server's attestation token, null). Failures: no answer -> avasError(NETWORK_ERROR), HTTP 401 ->
 * avasError(INVALID_API_KEY), another status or an unreadable answer -> avasError(SERVER_GENERIC_ERROR).
 *
 * The endpoint is the first of the configured endpoints (a URL, or a host[:port] taken as https);
 * the server is trusted only when its certificate's public key is that of one of the configured
 * trusted certificates or public keys (PEM), or, when none are configured, of the stand-in server's
 * certificate built in here. stubs/README.md gives the wire format.
 */
public final class AvasClientStandIn {
    /**
     * The client's own trust when the configuration names no certificates: the certificate of the
     * verification server stand-in (stubs/server/stub-server.pem).
     */
    private static final String BUILT_IN_CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIDNzCCAh+gAwIBAgIIIBzv5a3AR8EwDQYJKoZIhvcNAQELBQAwOzElMCMGA1UE\n" +
            "CxMcdmVyaWZpY2F0aW9uIHNlcnZlciBzdGFuZC1pbjESMBAGA1UEAxMJbG9jYWxo\n" +
            "b3N0MCAXDTAwMDEwMTAwMDAwMFoYDzIxMDkwNzA4MDAwMDAwWjA7MSUwIwYDVQQL\n" +
            "Exx2ZXJpZmljYXRpb24gc2VydmVyIHN0YW5kLWluMRIwEAYDVQQDEwlsb2NhbGhv\n" +
            "c3QwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDQabs2MOmJMETMgi2V\n" +
            "RAreVJ40/dtQ7njdEDqFYUHDQgmsv+Dz6q4s4uafyFiFoomtpfNSG5Eu5YobIf7h\n" +
            "E+df7kSTql3qLEKnVmU8ARdRHAVmUOa/ylJK9EKh2PeaaXAEL+/ha7as+Jj/6kek\n" +
            "3luB0jbR2lZGCoh+hqJb0E+c03fl3wdmrQL9uSDd8KD4cpZwGZSTCDFxgmC+gjVP\n" +
            "oLu7T+5oeIA47xDRI8T3fQ5sfLIH/d+Nw+RJjVd/j6TLzNPa7Ihr2J3Irmq9eylu\n" +
            "oYvVYGPJ946ap+1o/ATh+mywKsA8g+yQ2EjzIghxxukag2MlRsV0pLB46iTt7Wkp\n" +
            "90SzAgMBAAGjPTA7MB0GA1UdDgQWBBRZ5vzGbVdQxyN7wC0M5a+eWziZgzAaBgNV\n" +
            "HREEEzARhwR/AAABgglsb2NhbGhvc3QwDQYJKoZIhvcNAQELBQADggEBACsIbRAk\n" +
            "yfxk93DM+n1qrI3h3qQtgl79z5beTf6DQ5hyioS+aGthuCN7vSaNV0r8EKxNWXOn\n" +
            "4ejKYu+C7UIh0/RF4KWMrcgPYFIWfoDKwRF5yL3xIPCuoa6cbawxn2wOUSYeaxI2\n" +
            "lHBJDuMQa3Wp3A1pOoOVuXlPYpWopfkMZBmJZujZa9pGvGDcUdc3m/X+LbcmGI3M\n" +
            "Kn6aRRtubPxai5tHv5udqbHb6dYj185GMA3pWfsRkqwRLdVptP5Pccu/gZRnrjb9\n" +
            "Z8BlWqWBHq3EcOEEWH2+40Wvrtyd/hFbwZbCUNqhX4IbroVV4DyhvUqx/nK0U6Fh\n" +
            "DWUwhDWfQ9FJLDI=\n" +
            "-----END CERTIFICATE-----\n";

    private static final Map<AvasClient, AvasClientStandIn> CLIENTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final IAvasDelegate delegate;
    private final String[] endpoints;
    private final String[] trustedCerts;
    private final String installId;
    private final String apiKey;
    private final String role;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "avas-stand-in");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean closed;
    private String sessionId;
    private String token = "";

    private AvasClientStandIn(Configuration config, IAvasDelegate delegate) {
        this.delegate = delegate;
        this.endpoints = field(config, "endpoints");
        this.trustedCerts = field(config, "trustedCerts");
        this.installId = field(config, "installId");
        this.apiKey = field(config, "apiKey");
        this.role = field(config, "role");
    }

    // ---- the natives of AvasClient ----

    public static void construct(AvasClient client, Configuration config, IAvasDelegate delegate) {
        CLIENTS.put(client, new AvasClientStandIn(config, delegate));
    }

    public static void start(AvasClient client) {
        run(client, AvasClientStandIn::openSession);
    }

    public static void sendTelemetry(AvasClient client, String telemetryData) {
    }

    public static void sendGeoLocation(AvasClient client, GeoLocation geoLocation) {
    }

    public static void sendPoI(AvasClient client, PieceOfIntelligence poi) {
        if ("code".equals(poi.topic)) {
            run(client, s -> s.verify(poi.contentJson));
        }
    }

    public static void sendParticipantResult(AvasClient client, String participantResult) {
        run(client, AvasClientStandIn::endSession);
    }

    /** No delegate call follows. */
    public static void shutdown(AvasClient client) {
        AvasClientStandIn s = CLIENTS.remove(client);
        if (s != null) {
            synchronized (s) {
                s.closed = true;
                s.worker.shutdownNow();
            }
        }
    }

    // ---- the session ----

    private interface Step {
        void run(AvasClientStandIn s) throws Exception;
    }

    /** Runs a step on the client's thread; calls after shutdown() are dropped. */
    private static void run(AvasClient client, Step step) {
        AvasClientStandIn s = CLIENTS.get(client);
        if (s != null) {
            s.run(step);
        }
    }

    private synchronized void run(Step step) {
        if (closed) {
            return;
        }
        worker.execute(() -> {
            try {
                step.run(this);
            } catch (HttpStatusException e) {
                error(e.status == 401 ? ErrorCode.INVALID_API_KEY : ErrorCode.SERVER_GENERIC_ERROR, e.getMessage());
            } catch (IOException e) {
                error(ErrorCode.NETWORK_ERROR, String.valueOf(e.getMessage()));
            } catch (JSONException | IllegalArgumentException e) {
                error(ErrorCode.SERVER_GENERIC_ERROR, String.valueOf(e.getMessage()));
            } catch (Exception e) {
                error(ErrorCode.IO_FATAL, String.valueOf(e));
            }
        });
    }

    private void error(ErrorCode code, String description) {
        if (!closed) {
            delegate.avasError(code, description, null);
        }
    }

    private void openSession() throws Exception {
        JSONObject request = new JSONObject();
        request.put("api_key", apiKey);
        request.put("role", role);
        if (installId != null) {
            request.put("install_id", installId);
        }
        JSONObject answer = post("session", request);
        sessionId = answer.getString("session_id");
        String newInstallId = answer.getString("install_id");
        String tcc = answer.getString("tcc");
        if (closed) {
            return;
        }
        delegate.avasStateChanged(AvasState.READY);
        if (closed) {
            return;
        }
        delegate.avasSessionStarted(new URL(endpoint()).getHost(), sessionId, newInstallId);
        if (closed) {
            return;
        }
        delegate.avasTccReceived(tcc);
    }

    private void verify(String codeJson) throws Exception {
        JSONObject request = new JSONObject();
        request.put("api_key", apiKey);
        request.put("session_id", sessionId);
        request.put("code", new JSONObject(codeJson).getString("code"));
        JSONObject answer = post("verify", request);
        AuthenticationResult result = AuthenticationResult.valueOf(answer.getString("auth_result"));
        token = answer.optString("token", "");
        if (!answer.isNull("slid")) {
            long slid = Long.parseLong(answer.getString("slid"), 36);
            List<LabelData.ResultUrl> urls = new ArrayList<>();
            if (!answer.isNull("result_url")) {
                urls.add(new LabelData.ResultUrl(result, answer.getString("result_url")));
            }
            JSONArray incident = answer.optJSONArray("incident");
            List<IncidentSection> sections = new ArrayList<>();
            for (int i = 0; incident != null && i < incident.length(); i++) {
                IncidentSection section = IncidentSection.fromInteger(incident.getInt(i));
                if (section != null) {
                    sections.add(section);
                }
            }
            String campaignUrl = answer.isNull("campaign_url") ? null : answer.getString("campaign_url");
            if (closed) {
                return;
            }
            delegate.avasLabelDataReceived(new LabelData(slid, urls.toArray(new LabelData.ResultUrl[0]),
                    campaignUrl, sections.toArray(new IncidentSection[0])));
        }
        JSONObject verdict = new JSONObject();
        verdict.put("auth_result", result.name());
        if (!closed) {
            delegate.avasPoiReceived(new PieceOfIntelligence("verdict", verdict.toString()));
        }
    }

    private void endSession() {
        if (!closed) {
            delegate.avasSessionEnded(token.getBytes(StandardCharsets.US_ASCII), null);
        }
    }

    // ---- the wire ----

    private String endpoint() {
        if (endpoints == null || endpoints.length == 0) {
            throw new IllegalArgumentException("no AVAS endpoint configured");
        }
        String e = endpoints[0];
        if (!e.contains("://")) {
            e = "https://" + e;
        }
        return e.endsWith("/") ? e : e + "/";
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException, GeneralSecurityException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint() + path).openConnection();
        if (c instanceof HttpsURLConnection) {
            String[] trusted = trustedCerts != null && trustedCerts.length > 0
                    ? trustedCerts : new String[]{BUILT_IN_CERTIFICATE};
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new PinningTrustManager(trusted)}, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
        }
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(status, "HTTP " + status + " " + text);
        }
        return new JSONObject(text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static final class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Trusts a server whose certificate's public key is one of the configured PEM certificates or keys. */
    private static final class PinningTrustManager implements X509TrustManager {
        private final List<PublicKey> keys = new ArrayList<>();

        PinningTrustManager(String[] pems) throws GeneralSecurityException {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String pem : pems) {
                if (pem.contains("BEGIN CERTIFICATE")) {
                    for (java.security.cert.Certificate c : cf.generateCertificates(
                            new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
                        keys.add(c.getPublicKey());
                    }
                } else if (pem.contains("BEGIN PUBLIC KEY")) {
                    String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(b64));
                    keys.add(java.security.KeyFactory.getInstance("RSA").generatePublic(spec));
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            chain[0].checkValidity();
            for (PublicKey k : keys) {
                if (Arrays.equals(k.getEncoded(), chain[0].getPublicKey().getEncoded())) {
                    return;
                }
            }
            throw new CertificateException("server key is not among the trusted certificates");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("no client certificates");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** Configuration has no accessors (native code reads its fields); so does this stand-in. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Configuration config, String name) {
        try {
            Field f = Configuration.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
