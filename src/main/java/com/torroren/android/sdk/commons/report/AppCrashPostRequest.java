/*
 * Sends a crash report as a multipart form POST, synchronously on the calling thread, through the
 * client from the PostRequest base. sendPost puts the API key, edition id, last session id, a
 * device report and the crash text into a map. It turns each entry into a form part and posts them
 * to serverUrl plus the appcrash path. Any exception is caught and logged, not thrown, including
 * one raised when afterInject() never built the client. A reply other than 200 only logs a
 * warning.
 */
package com.torroren.android.sdk.commons.report;

import app.device.DeviceInfo;
import app.log.AppLogger;

import android.content.Context;

import com.torroren.android.sdk.commons.network.PostRequest;
import com.torroren.android.sdk.commons.settings.AvSdkSettings;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Deprecated
public class AppCrashPostRequest extends PostRequest {
    private static final String API_KEY = "YOUR_API_KEY";

    @Override
    public void afterInject() {
        super.afterInject();
    }

    public void sendPost(Context context, String crashInfo, int appEditionId, String serverUrl) {

        AppLogger.LOG.info("AppCrashPostRequest, sendPost");

        // A HashMap has no fixed iteration order, so the form parts can appear in the body in any
        // order.
        final HashMap<String, String> postParams = new HashMap<>();
        try {
            postParams.put("api_key", API_KEY);
            postParams.put("app_edition_id", String.valueOf(appEditionId));
            postParams.put("session_id", new AvSdkSettings(context).getLegacyRecentSessionId());
            postParams.put("scan_log", DeviceInfo.buildReport(context));
            postParams.put("message", crashInfo);

            MediaType mediaType = MediaType.parse("multipart/form-data");
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
            requestBuilder.setType(mediaType);

            for (Map.Entry<String, String> map : postParams.entrySet()) {
                String key = map.getKey();
                String value = map.getValue();
                requestBuilder.addFormDataPart(key, value);
            }

            // newBuilder().build() gives a client that shares the base client's timeouts,
            // protocols and pool. It can be reconfigured here without touching the shared client.
            final OkHttpClient client = this.okHttpClient.newBuilder().build();

            // The path is appended as plain text. For example, serverUrl "S" gives
            // "S/api/v1/appcrash", while "S/" would give a double slash.
            final Request httpRequest = new Request.Builder()
                    .url(String.format("%s/api/v1/appcrash", serverUrl))
                    .post(requestBuilder.build())
                    .build();

            // try-with-resources closes the response, which releases its connection back to the
            // pool even when the status is not 200.
            try (Response httpResponse = client.newCall(httpRequest).execute()) {
                if(httpResponse.code() != HttpURLConnection.HTTP_OK) {
                    AppLogger.LOG.warn(String.format("AppCrashPostRequest.sendPost(), server returned %s", httpResponse.code()));
                }
            }
        } catch (Exception e) {
            AppLogger.LOG.error("AppCrashPostRequest.sendPost()", e.fillInStackTrace());
        }
    }
}
