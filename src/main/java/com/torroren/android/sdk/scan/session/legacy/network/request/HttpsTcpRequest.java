/*
 * Sends JSON POST requests over HTTPS with OkHttp, trusting only the certificates bundled as a raw
 * resource, and reports each outcome to a RequestCallback. init stores the callback and the shared
 * map of pending requests, and afterInject builds the base client; both must run before
 * processRequest. processRequest derives a per-request client with a timing listener, a retry
 * interceptor and the pinned socket factory. It runs the call synchronously on the calling thread
 * and passes the result to done or failed. The interceptor repeats a call only while the request's
 * idempotency key is still pending in the shared map, and stop cancels every call still tracked.
 */
package com.torroren.android.sdk.scan.session.legacy.network.request;

import android.content.Context;

import app.device.DeviceInfo;
import app.image.ImageUtils;
import app.log.AppLogger;

import com.torroren.android.sdk.R;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.legacy.network.NetworkEventListener;
import com.torroren.avcore.legacy.NetworkControlLegacy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsTcpRequest implements INetworkRequest {

    private static final MediaType CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Calls currently executing. The list is guarded by synchronizing on the list itself, so stop
     * can cancel them from another thread.
     */
    protected ArrayList<Call> requestCalls = new ArrayList<>();
    
    protected OkHttpClient okHttpClient;

    /**
     * Built once by initSslCertificatePinning and then reused by every request; both fields stay
     * null until that first run.
     */
    protected SSLSocketFactory sslSocketFactory = null;
    protected X509TrustManager x509TrustManager = null;

    RequestCallback requestCallback;
    /**
     * Shared with NetworkAppControlLegacy. A key that is still present means no transport has yet
     * delivered an accepted result for that request.
     */
    ConcurrentHashMap<String, NetworkAppControlLegacy.RequestMetaData> requestMetaDataMap;

    /**
     * Retries inside a single OkHttp call. Example: responses 503, 503, 200 end with tryCount 3
     * and return the 200. Four 500s in a row stop after the fourth try, because tryCount 4 fails
     * the check, and that fourth response is returned.
     */
    private Interceptor getNewInterceptor(String idempotencyKey) {
        return chain -> {
            boolean tryAgain = true;
            Response response = null;
            int tryCount = 0;

            while (tryAgain) {
                try {
                    // try the request
                    tryCount++;
                    response = chain.proceed(chain.request());
                    // A key that is gone from the map means the request was already answered
                    // through the shared callback, so no further try is made.
                    tryAgain = response.code() >= 500
                            && tryCount <= 3 // up to 4 tries in total
                            && requestMetaDataMap.containsKey(idempotencyKey);
                    // The failed response is closed before the call is made again, as OkHttp
                    // requires; if every later try throws, no response is left to return.
                    if (tryAgain) {
                        response.close();
                        response = null;
                    }

                } catch (Exception e) {
                    CoreLegacy.telemetryValue(TelemetryKey.A_NETWORK_ERROR.toString(),
                            "{\"error\":" + JSONObject.quote(e.getMessage()) + ", " + "\"tryCount\":" + tryCount + "}");
                    AppLogger.Companion.logError("HttpsTcpRequest retry error", e);
                    // Exceptions are not rethrown here; they count as tries under the same limit
                    // and key check as server errors.
                    tryAgain = tryCount <= 3 && requestMetaDataMap.containsKey(idempotencyKey);
                }
            }
            // Logged once per call, after the loop ends, whatever the outcome.
            CoreLegacy.telemetryValue(TelemetryKey.A_NETWORK_TRY_COUNT.toString(),
                    "{\"url\":\"" + chain.request().url().toString() + "\", \"tryCount\":" + tryCount + "}");
            return response;
        };
    }

    /**
     * Base client holding the shared timeouts and connection pool. processRequest copies it
     * through newBuilder, so every request shares this pool.
     */
    public void afterInject() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(NetworkAppControlLegacy.REQUEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(NetworkAppControlLegacy.REQUEST_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(NetworkAppControlLegacy.REQUEST_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool())
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.SPDY_3, Protocol.HTTP_1_1))
                .build();
    }

    /**
     * A call cancelled by stop reports nothing; stop has already removed it from requestCalls.
     */
    protected void done(Call call, byte[] response, NetworkAppControlLegacy.RequestMetaData requestMetaData) {
        if (call.isCanceled()) {
            AppLogger.Companion.logError("HttpsTcpRequest, done not called");
            return;
        }

        AppLogger.Companion.logTrace("HttpsTcpRequest, done");
        requestCallback.done(NetworkAppControlLegacy.RequestType.TCP, response, requestMetaData);
        synchronized (requestCalls) {
            requestCalls.remove(call);
        }
    }

    /**
     * Uses the same cancel rule as done. A non-2xx status arrives here as NoError with that status
     * code; an exception arrives as OtherError with 0.
     */
    protected void failed(Call call, NetworkControlLegacy.NetworkErrorCode errorCode,
                          int responseCode, NetworkAppControlLegacy.RequestMetaData requestMetaData) {
        if (call.isCanceled())
            return;

        requestCallback.failed(NetworkAppControlLegacy.RequestType.TCP, errorCode, responseCode, requestMetaData);
        synchronized (requestCalls) {
            requestCalls.remove(call);
        }
    }

    /**
     * The third parameter is not read by this class.
     */
    @Override
    public void init(RequestCallback requestCallback,
                     ConcurrentHashMap<String, NetworkAppControlLegacy.RequestMetaData> requestMetaDataMap, String dummy) {
        AppLogger.Companion.logTrace("HttpsTcpRequest, init");
        this.requestCallback = requestCallback;
        this.requestMetaDataMap = requestMetaDataMap;
    }

    /**
     * Builds a key store holding only the bundled certificates, so a server chain is trusted only
     * if it ends in one of them. After the first success, later calls return at once because both
     * fields are set.
     */
    void initSslCertificatePinning(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (x509TrustManager != null && sslSocketFactory != null)
            return; // already initialized

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments creates an empty store instead of reading one from a stream.
        keyStore.load(null, null);
        InputStream is = context.getResources().openRawResource(R.raw.session_v10_certs);
        String certsCombined = ImageUtils.readStream(is);
        // Splitting on the PEM header leaves any text before the first header at index 0, so the
        // loop starts at 1 and puts the header back on each piece. Example: two concatenated PEM
        // blocks split into three pieces and are stored as av-ca1 and av-ca2.
        String[] splitCertificates = certsCombined.split("-----BEGIN CERTIFICATE-----");
        for (int idx = 1; idx < splitCertificates.length; idx++) {
            splitCertificates[idx] = "-----BEGIN CERTIFICATE-----" + splitCertificates[idx];
            InputStream singleCertIs = new ByteArrayInputStream(splitCertificates[idx].getBytes(StandardCharsets.UTF_8));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try {
                ca = cf.generateCertificate(singleCertIs);
            } finally {
                is.close();
            }

            keyStore.setCertificateEntry("av-ca" + idx, ca);
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        // The cast below relies on exactly one manager of the X509 type.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        x509TrustManager = (X509TrustManager) trustManagers[0];

        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered; a null SecureRandom selects the
        // default source.
        sslContext.init(null, new TrustManager[]{x509TrustManager}, null);

        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Blocks the calling thread until the call finishes, including every retry by the interceptor.
     */
    @Override
    public void processRequest(Context context, NetworkAppControlLegacy.RequestMetaData requestMetaData) {
        AppLogger.Companion.logTrace("HttpsTcpRequest, processRequest");
        // Filled by the event listener while the call runs, then sent as telemetry at the end.
        JSONArray jsonArray = new JSONArray();
        OkHttpClient client;
        try {
            initSslCertificatePinning(context);
            client = okHttpClient.newBuilder()
                    .eventListener(new NetworkEventListener(jsonArray))
                    .addInterceptor(getNewInterceptor(requestMetaData.idempotencyKey))
                    .sslSocketFactory(sslSocketFactory, x509TrustManager)
                    .build();
        } catch (Exception e) {
            // Any setup failure, for example an unreadable certificate resource, reports
            // OtherError straight to the callback. No call exists at that point, so done and
            // failed cannot be used, and no timing metrics are sent.
            AppLogger.Companion.logError("HttpsTcpRequest", e);
            CoreLegacy.telemetryEvent("HttpsTcpRequest, client setup failed");
            requestCallback.failed(NetworkAppControlLegacy.RequestType.TCP,
                    NetworkControlLegacy.NetworkErrorCode.OtherError, 0, requestMetaData);
            return;
        }

        // The interceptor reuses this same request object, so every retry carries the same
        // Idempotency-Key.
        RequestBody body = RequestBody.create(CONTENT_TYPE, requestMetaData.requestData);
        Request request = new Request.Builder()
                .url(requestMetaData.requestUrl)
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Idempotency-Key", requestMetaData.idempotencyKey)
                .addHeader("User-Agent", DeviceInfo.getSdkUserAgent(context))
                .post(body)
                .build();

        Call currentCall = client.newCall(request);

        try {
            if (currentCall != null) {
                // The call is tracked before execute blocks, so stop can cancel it mid-flight.
                synchronized (requestCalls) {
                    requestCalls.add(currentCall);
                }
            }
            if (currentCall == null) {
                AppLogger.Companion.logError("HttpsTcpRequest, problem: currentCall is null", new NullPointerException());
            }
            Response response = currentCall.execute();
            // The body is read in full before the status is checked, so error bodies are consumed
            // as well.
            byte[] responseBuffer = response.body().bytes();

            AppLogger.Companion.logTrace("HttpsTcpRequest, processResult");
            // Any status outside 200–299, such as a 404 or a 500 still left after the retries, is
            // reported through failed together with that status.
            if (response.code() < 200 || response.code() >= 300) {
                AppLogger.Companion.logError("HttpsTcpRequest, problem - response code: " + response.code());
                failed(currentCall, NetworkControlLegacy.NetworkErrorCode.NoError, response.code(), requestMetaData);
                return;
            }
            done(currentCall, responseBuffer, requestMetaData);

        } catch (IOException | NullPointerException e) {
            // NullPointerException is caught together with IOException. Both cases report
            // OtherError with status 0.
            AppLogger.Companion.logError("HttpsTcpRequest, problem ", e);
            CoreLegacy.telemetryEvent("HttpsTcpRequest, problem: " + e.getClass().getName());
            failed(currentCall, NetworkControlLegacy.NetworkErrorCode.OtherError, 0, requestMetaData);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(requestMetaData.requestUrl.toString(), jsonArray);
        } catch (JSONException e) {
            AppLogger.Companion.logError("HttpsTcpRequest", e);
        }

        CoreLegacy.telemetryValue(TelemetryKey.A_NETWORK_REQUEST_METRICS.toString(), jsonObject.toString());
    }


    @Override
    public void stop() {
        AppLogger.Companion.logTrace("HttpsTcpRequest, stop");
        if (requestCalls != null) {
            synchronized (requestCalls) {
                for (Call currentCall : requestCalls) {
                    AppLogger.Companion.logTrace("HttpsTcpRequest, cancel HttpsTcpRequest request");
                    currentCall.cancel();
                }
                requestCalls.clear();
            }
        }
    }

}
