/*
 * Wraps one process-wide native scanning core held in a static field, so every instance and every
 * static method works with the same core. setup builds the core's initialization data from the
 * scan config, device details and cached SDK settings. It then creates the core under a lock,
 * replays the last known location, starts services and finally starts the core. Most other methods
 * fetch the core through getCore and forward one call; on failure they log and return an empty or
 * Undefined value, so they do no harm before setup. finalize detaches and releases the core, after
 * which these calls fall back to their defaults again.
 */
package com.torroren.android.sdk.scan.session.legacy;

import app.device.DeviceInfo;
import app.device.DisplayUtil;
import app.log.AppLogger;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.torroren.android.sdk.commons.settings.AvLabelScannerType;
import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.session.flow.TelemetryKey;
import com.torroren.android.sdk.scan.session.legacy.network.request.NetworkAppControlLegacy;
import com.torroren.android.sdk.scan.session.services.ServiceController;
import com.torroren.avas.dtos.IncidentSection;
import com.torroren.avcore.CoreInfo;
import com.torroren.avcore.dtos.AuthenticationResult;
import com.torroren.avcore.legacy.ICoreCameraDelegateLegacy;
import com.torroren.avcore.legacy.NetworkControlLegacy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This is a wrapper class to get a single instance of CoreLegacy. And to initialize it.*/
public class CoreLegacy {
    /**
     * Guards reads and writes of the static core; getCore, setup and finalize all synchronize on
     * it.
     */
    protected static final Object lockObject = new Object();
    /**
     * Shared by every wrapper instance; it is null before setup and again after finalize, which is
     * what makes getCore throw.
     */
    protected static com.torroren.avcore.legacy.CoreLegacy core = null;
    protected static com.torroren.avcore.legacy.CoreLegacy.LocationSource coreLocationSource =
            com.torroren.avcore.legacy.CoreLegacy.LocationSource.Undefined;
    /**
     * Location values live in static fields so they outlive a core: setLocation stores them even
     * when no core exists, and setup replays them into each new core.
     */
    protected static float latitude = 00;
    protected static float longitude = 00;

    protected ServiceController serviceControl;
    protected CoreDelegateLegacy coreDelegate;
    protected NetworkAppControlLegacy networkAppDelegate;

    protected AvScanConfig scanConfig;
    private AvSdkSettings sdkSettings;

    protected Class<?> scanActivityClass;

    protected Context context;


    public static void configureRecording(String target, long limit, String[] options, boolean enabled) {
        AppLogger.Companion.logTrace("AVCoreWrapper, configureRecording");
        // Only the NullPointerException that getCore throws when no core exists is caught and
        // logged here; any other exception from the core propagates to the caller.
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.configureRecording(target, limit, options, enabled);
        } catch (NullPointerException e) {
            AppLogger.Companion.logError("AVCoreWrapper, configureRecording", e);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; any other status, such as missing or
     * outdated services, yields false after a trace log.
     */
    public static boolean checkPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            AppLogger.Companion.logTrace("This device does not support Google Play Services. Push notifications are not supported");
            return false;
        }
        return true;
    }

    private static com.torroren.avcore.legacy.CoreLegacy getCore() {
        // The null check and the read happen under the same lock that setup and finalize use, so a
        // caller gets either the assigned core or the exception.
        synchronized (lockObject) {
            if (core == null) {
                // The wrappers below catch this exception type to treat a missing core as a quiet
                // no-op or a default value.
                throw new NullPointerException("call CoreSetupWrapper.setup() first");
            }
            return core;
        }
    }

    static String getErrorLog() {
        // Calls a static method on the core class, so unlike the other getters it does not need a
        // core instance; a failure gives an empty string.
        try {
            return com.torroren.avcore.legacy.CoreLegacy.getErrorLog();
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, getErrorLog", exception);
        }
        return "";
    }

    /* package */
    static String getIncidentConfiguration() {
        // Returns the core's incident configuration as JSON text, or an empty string when there is
        // no core or the call fails; mapScanResult parses this text.
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getIncidentConfiguration();
        } catch (Exception e) {
            AppLogger.Companion.logError("AVCoreWrapper, getIncidentConfiguration", e);
        }
        return "";
    }

    static String getInstallID() {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getInstallId();
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, getInstallId", exception);
        }
        return "";
    }

    static String getSessionID() {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getSessionId();
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, getSessionId", exception);
        }
        return "";
    }

    /**
     * Frames posted before setup or after finalize are dropped with an error log rather than
     * thrown back to the caller.
     */
    public static void postFrame(com.torroren.avcore.legacy.CoreLegacy.FrameEncoding encoding, byte[] frame, int width, int height, com.torroren.avcore.legacy.CoreLegacy.Viewport viewport, boolean flag) {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.postFrame(encoding, frame, width, height, viewport, flag);
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, postFrame", exception);
        }
    }

    /**
     * Same as postFrame, but passes up to three separate plane buffers instead of one byte array.
     */
    public static void postFrameBufferBased(com.torroren.avcore.legacy.CoreLegacy.FrameEncoding encoding, ByteBuffer firstPlane, ByteBuffer secondPlane, ByteBuffer thirdPlane, int width, int height, com.torroren.avcore.legacy.CoreLegacy.Viewport viewport, boolean flag) {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.postFrameBufferBased(encoding, firstPlane, secondPlane, thirdPlane, width, height, viewport, flag);
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, postFrameBufferBased", exception);
        }
    }

    public static void telemetryEvent(String event) {
        try {
            // The trace log is written before getCore, so the event is logged even when no core
            // exists; in that case the NullPointerException is swallowed and the core records
            // nothing.
            AppLogger.Companion.logTrace("Telemetry - Event: " + event);
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.telemetryEvent(event);
        } catch (NullPointerException ignored) {
            /* ignore null pointer exceptions */
        } catch (Exception e1) {
            AppLogger.Companion.logWarning("Telemetry Problem", e1);
        }
    }

    public static void telemetryTimeStart(String event) {
        try {
            AppLogger.Companion.logTrace("Telemetry - TimeStart: " + event);
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.telemetryStart(event);
        } catch (NullPointerException ignored) {
            // ignore null pointer exceptions
        } catch (Exception e) {
            AppLogger.Companion.logError("Telemetry Problem", e);
        }
    }

    public static void telemetryTimeStop(String event) {
        try {
            AppLogger.Companion.logTrace("Telemetry - TimeStop: " + event);
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.telemetryStop(event);
        } catch (NullPointerException ignored) {
            // ignore null pointer exceptions
        } catch (Exception e) {
            AppLogger.Companion.logWarning("Telemetry Problem", e);
        }
    }

    public static void telemetryValue(String event, String value) {
        try {
            AppLogger.Companion.logTrace("Telemetry - Event: " + event + " value:" + value);
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.telemetryEventValue(event, value);
        } catch (NullPointerException ignored) {
            // ignore null pointer exceptions
        } catch (Exception e) {
            AppLogger.Companion.logWarning("Telemetry Problem", e);
        }
    }

    @Override
    public void finalize() {
        // Stopping the network delegate comes first, and its failure is only logged, so the core
        // is still released even if the delegate throws.
        try {
            this.networkAppDelegate.stop();
        } catch (Exception e) {
            AppLogger.Companion.logError(e.getMessage());
        }
        synchronized (lockObject) {
            // The static field is cleared while the lock is held and before core.finalize runs, so
            // concurrent getCore calls throw instead of reaching a core that is being torn down.
            if (CoreLegacy.core != null) {
                com.torroren.avcore.legacy.CoreLegacy core = CoreLegacy.core;
                CoreLegacy.core = null;
                AppLogger.Companion.logTrace("AVCoreWrapper, finalize");
                core.finalize();
            }
        }
    }

    /**
     * Returns the raw bytes of the scanned code.
     */
    public byte[] getCodeRawData() {

        // Returns an empty array, never null from this wrapper, when no core exists or the call
        // fails.
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getCodeRawData();
        } catch (Exception e) {
            final String message = "AVCoreWrapper, get Code Raw Data";
            AppLogger.Companion.logError(message, e);
        }
        return new byte[0];
    }

    /**
     * Converts the bytes to a string. If the bytes are ASCII then
     * they will be converted to an ASCII string. But if they are binary
     * bytes then they are converted to Base64 text. The type can be retrieved
     * with {@link #getCodeRawType()}
     */
    public String getCodeRawText() {

        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            final byte[] data = core.getCodeRawData();
            // Empty data gives an empty string rather than empty Base64 text.
            if (data.length == 0) {
                return "";
            } else if (data[0] > 32) {
                // A fresh decoder reports malformed input instead of replacing it, so any later
                // byte above 127 throws, and the whole array falls through to Base64.
                CharsetDecoder decoder = StandardCharsets.US_ASCII.newDecoder();
                try {
                    final CharBuffer decodedData = decoder.decode(ByteBuffer.wrap(data));
                    return decodedData.toString();
                } catch (CharacterCodingException e) {
                    AppLogger.Companion.logError("The code raw data contains a non ASCII character(s).");
                }
            }
            // With DEFAULT flags the Base64 text is padded and wrapped into lines, ending with a
            // newline.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            final String message = "AVCoreWrapper, get Code Raw Data";
            AppLogger.Companion.logError(message, e);
        }
        return "";
    }

    /**
     * Gets the return type expected by {@link #getCodeRawData()}
     */
    public com.torroren.avcore.legacy.CoreLegacy.CodeRawType getCodeRawType() {
        // Undefined is returned when no core exists or the call fails.
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getCodeRawType();
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, getSlid", exception);
        }
        return com.torroren.avcore.legacy.CoreLegacy.CodeRawType.Undefined;
    }

    public Context getContext() {
        return context;
    }

    public String getCoreSettings(Context context) {
        // When testing endpoints are set and their hash differs from the hash stored in the
        // settings, the stored endpoints and the cached settings string are cleared and the new
        // hash is stored. This forces the JSON below to be rebuilt from the testing list, while an
        // unchanged list keeps the cached settings.
        if (scanConfig.testingEndpoints() != null && sdkSettings.getAvasEndpointsV10ApiHash() != scanConfig.testingEndpoints().hashCode()) {
            sdkSettings.setAvasEndpointsV10(Collections.emptyList());
            sdkSettings.setAvasEndpointsV10ApiHash(scanConfig.testingEndpoints().hashCode());
            sdkSettings.setCoreV6Settings("");
        }

        // The settings JSON is cached in the SDK settings; it is built only when the cached value
        // is null or empty, and otherwise returned as stored.
        if (sdkSettings.getCoreV6Settings() == null || sdkSettings.getCoreV6Settings().isEmpty()) {
            JSONObject object = new JSONObject();
            try {
                if (sdkSettings.getRecentInstallId() != null) {
                    object.put("install_id", sdkSettings.getRecentInstallId());
                }

                JSONArray array = new JSONArray();
                // Endpoints come from the stored list if it is non-empty, else from non-empty
                // testing endpoints, else from the defaults; the chosen list is written back, so
                // later rebuilds reuse it.
                if (sdkSettings.getAvasEndpointsV10().isEmpty()) {
                    if (scanConfig.testingEndpoints() != null && scanConfig.testingEndpoints().size() > 0) {
                        sdkSettings.setAvasEndpointsV10(scanConfig.testingEndpoints());
                    } else {
                        sdkSettings.setAvasEndpointsV10(sdkSettings.getAvasEndpointsV10Defaults());
                    }
                }

                List<String> list = sdkSettings.getAvasEndpointsV10();
                for (int i = 0; i < list.size(); i++) {
                    String endpoint = list.get(i);
                    array.put(endpoint);
                }

                // The resulting shape is {"install_id": ..., "endpoints": [...]}, with install_id
                // left out when no recent install id is stored; for example, testing endpoints
                // ["e1","e2"] and no install id give {"endpoints":["e1","e2"]}.
                object.put("endpoints", array);
                sdkSettings.setCoreV6Settings(object.toString());
            } catch (JSONException e) {
                // On a JSONException the settings string is not written, so the earlier cached
                // value, possibly empty, is what gets returned.
                AppLogger.Companion.logError("AVCoreWrapper, getCoreSettings", e);
            }
        }
        AppLogger.Companion.logTrace("CheckIfReal, coreSettings:" + sdkSettings.getCoreV6Settings());
        return sdkSettings.getCoreV6Settings();
    }

    /**
     * Builds the device description JSON that setup passes to the core as deviceData; the int
     * casts truncate the display sizes to whole numbers.
     */
    protected String getDeviceData(Context context) {
        int displayWidth = (int) DisplayUtil.getDisplayWidth(context);
        int displayHeight = (int) DisplayUtil.getDisplayHeight(context);
        String userAgent = "";
        final int os_type = 1; // android
        // app_type here is the enum position of the label type, whereas setup sends the scanner
        // type's own int value as initData.appType.
        int app_type = scanConfig.labelType().ordinal();
        JSONObject object = new JSONObject();
        try {
            object.put("user_agent", userAgent);
            object.put("os_type", os_type);
            object.put("display_height", displayHeight);
            object.put("display_width", displayWidth);
            object.put("model", DeviceInfo.getModelName());
            object.put("manufacturer", DeviceInfo.getManufacturer());
            object.put("os_version", Build.VERSION.RELEASE);
            // Only the country part of the current locale is sent; it is an empty string when the
            // locale has no country.
            object.put("device_locale", context.getResources().getConfiguration().locale.getCountry());
            object.put("app_type", app_type);
            String firebaseToken = null;

            object.put("push_id", firebaseToken);
            if (firebaseToken == null) {
                AppLogger.Companion.logTrace("Waiting for Firebase token");
            }
        } catch (JSONException e) {
            AppLogger.Companion.logError("AVCoreWrapper, getDeviceData", e);
        }
        AppLogger.Companion.logTrace("DeviceData: " + object.toString());
        return object.toString();
    }

    /**
     * Returns a new array with the fixed values 1, 2 and 3 on each call, so callers may change it
     * freely.
     */
    Integer[] getIncidentConfig() {
        Integer[] incidentConfig = {1, 2, 3};
        return incidentConfig;
    }

    public Class<?> getScanActivityClass() {
        return this.scanActivityClass;
    }

    public AvScanConfig getScanConfig() {
        return scanConfig;
    }

    public String getSlid() {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            return core.getSlid();
        } catch (Exception e) {
            AppLogger.Companion.logError("AVCoreWrapper, getSlid", e);
        }
        return "";
    }

    /* package */ AvScanResult mapScanResult(String sessionId, String slid, com.torroren.avcore.legacy.CoreLegacy.CodeRawType codeRawType, byte[] codeRawData, String codeRawText) {
        // Builds the public scan result from the core's current authentication result and incident
        // configuration; sessionId, slid and the three code fields pass through unchanged. getCore
        // is not wrapped here, so calling this without a core throws NullPointerException.
        AppLogger.Companion.logTrace("AVCoreWrapper, saveScanResult");
        boolean isAuthentic = false;
        IAvFlowDelegate.AvScanResultAction resultAction = IAvFlowDelegate.AvScanResultAction.UNDEFINED;
        IAvFlowDelegate.AvScanCampaignAction campaignAction = IAvFlowDelegate.AvScanCampaignAction.UNDEFINED;
        String resultData = null;
        String campaignUrl = null;
        com.torroren.avcore.legacy.CoreLegacy core = getCore();
        AuthenticationResult result = core.getAuthenticationResult();

        // Only AUTHENTIC and COUNTERFEIT read the campaign configuration; for any other result
        // both actions stay UNDEFINED and both data strings stay null.
        if (result == AuthenticationResult.AUTHENTIC || result == AuthenticationResult.COUNTERFEIT) {

            resultData = core.getCampaignConfiguration().resultViewUrl;
            campaignUrl = core.getCampaignConfiguration().campaignUrl;

            // resultViewUrl holds either a marker or a URL: "skip" gives SKIP and the two default
            // markers give STATIC, both with null data, while any other text is passed on as the
            // URL for a URL action.
            if (resultData.equals("skip")) {
                resultAction = IAvFlowDelegate.AvScanResultAction.SKIP;
                resultData = null;
            } else if (resultData.equals("default_authentic") || resultData.equals("default_counterfeit")) {
                resultAction = IAvFlowDelegate.AvScanResultAction.STATIC;
                resultData = null;
            } else {
                resultAction = IAvFlowDelegate.AvScanResultAction.URL;
            }

            campaignAction = IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER;
        }

        List<IncidentSection> incidents = new ArrayList<>();
        try {
            // When no incident configuration is available, getIncidentConfiguration returns "",
            // which JSONObject rejects; the JSONException is logged and the result carries an
            // empty incident list.
            JSONObject incidentsObject = new JSONObject(getIncidentConfiguration());
            JSONArray incidentsArray = incidentsObject.getJSONArray("incident");
            for (int i = 0; i < incidentsArray.length(); i++) {
                int key = incidentsArray.getInt(i);
                // Integers that IncidentSection.fromInteger maps to null are dropped, so the list
                // keeps only known sections, in array order.
                IncidentSection section = IncidentSection.fromInteger(key);
                if (section != null)
                    incidents.add(section);
            }
        } catch (JSONException e) {
            AppLogger.Companion.logError(e.getMessage());
        }

        // Counterfeit results still carry campaign data, but only AUTHENTIC sets the authentic
        // flag.
        if (result == AuthenticationResult.AUTHENTIC) {
            isAuthentic = true;
        }

        return new AvScanResult(isAuthentic, sessionId, slid, codeRawType, codeRawData, codeRawText, result,
                null, resultAction, resultData, campaignAction, campaignUrl, incidents);
    }

    public void networkRequestDone(long handler, byte[] networkResponse) {
        try {
            // Completes the pending core network request identified by handler; when no core
            // exists, the response is discarded silently.
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            if (core != null) {
                NetworkControlLegacy.done(handler, networkResponse);
            }
        } catch (NullPointerException ignored) {

        } catch (Exception exception) {
            AppLogger.Companion.logWarning("AVCoreWrapper, networkRequestDone", exception);
        }
    }

    public void networkRequestFailed(long handler, NetworkControlLegacy.NetworkErrorCode errorCode, int responseCode) {
        try {
            // Reports the failure of the request identified by handler, with the same silent
            // handling when no core exists.
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            if (core != null) {
                NetworkControlLegacy.failed(handler, errorCode, responseCode);
            }
        } catch (NullPointerException ignored) {

        } catch (Exception exception) {
            AppLogger.Companion.logWarning("AVCoreWrapper, networkRequestFailed", exception);
        }
    }

    public void setLocation(float latitude, float longitude, com.torroren.avcore.legacy.CoreLegacy.LocationSource coreLocationSource) {
        AppLogger.Companion.logTrace("AVCoreWrapper, setLocation");
        // These assignments write the shared static fields, and they run before getCore, so the
        // location is remembered even when no core exists yet.
        this.latitude = latitude;
        this.longitude = longitude;
        this.coreLocationSource = coreLocationSource;

        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.setLocation(latitude, longitude, coreLocationSource);
            // The telemetry value joins latitude, longitude and source with commas, and is sent
            // only after the core has accepted the location.
            telemetryValue(TelemetryKey.A_LOCATION_UPDATE.toString(), latitude + ", " + longitude + ", " + coreLocationSource);
        } catch (NullPointerException ignored) {
            // ignore errors when app was not yet initialized
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, setLocation", exception);
        }
    }

    /**
     * Requires serviceControl, coreDelegate and networkAppDelegate to be assigned before this
     * call, as CoreLegacy_.init_ does; calling setup again replaces the static core reference with
     * a new core.
     */
    public void setup(Context context, Class<?> scanActivityClass, ICoreCameraDelegateLegacy coreCameraDelegate, AvScanConfig scanConfig) {
        AppLogger.Companion.logTrace("AVCoreWrapper, setup");
        this.context = context;
        this.scanActivityClass = scanActivityClass;
        this.scanConfig = scanConfig;
        this.sdkSettings = new AvSdkSettings(context);
        // The stored suggested usability id is reset to 0 on every setup.
        sdkSettings.setSuggestedUsabilityId(0);

        // A null API key aborts setup with a RuntimeException before any network or core state is
        // created, although context, config and settings are already assigned by then.
        if (scanConfig.apiKey() == null) {
            throw new RuntimeException("Application API key is null. Please set the apiKey in the SDK configuration.");
        }

        com.torroren.avcore.legacy.CoreLegacy.InitializationData initData = new com.torroren.avcore.legacy.CoreLegacy.InitializationData();
        initData.appType = AvLabelScannerType.getAvLabelScannerType(scanConfig.labelType()).getIntValue();
        initData.apiKey = scanConfig.apiKey();
        initData.appVersion = DeviceInfo.getSdkVersion(context);
        initData.deviceData = getDeviceData(context);
        initData.userData = "{}";
        initData.settings = getCoreSettings(context);
        initData.exposureP = 0.0;
        initData.exposureI = 0.6;
        initData.exposureD = 0.0;

        // The network delegate is initialized before the core is constructed, because the core
        // receives it as its network delegate.
        networkAppDelegate.init(scanConfig.sessionV10UdpPublicKey(), scanConfig.securityPolicy().avasTransportProtocolRequirement());

        // The core is constructed and published inside the same lock that getCore and finalize
        // use.
        synchronized (lockObject) {
            core = new com.torroren.avcore.legacy.CoreLegacy(initData, coreDelegate, this.networkAppDelegate, coreCameraDelegate);
        }
        // reset the remembered core state for the new core instance
        CoreDelegateLegacy.currentCoreState = null;
        // Replays the static location into the new core; after stopServices the coordinates are
        // kept but the source is Undefined.
        setLocation(CoreLegacy.latitude, CoreLegacy.longitude, CoreLegacy.coreLocationSource);

        // Services are started before startCore, so core.start always follows
        // serviceControl.start.
        serviceControl.start(context);
        startCore();
    }

    /**
     * Starts the core held in the static field; a missing core is ignored, and other errors are
     * logged.
     */
    protected void startCore() {
        try {
            com.torroren.avcore.legacy.CoreLegacy core = getCore();
            core.start();
            AppLogger.Companion.logTrace("Core version: " + CoreInfo.version());
            AppLogger.Companion.logTrace("AVCoreWrapper, core instance was created");
        } catch (NullPointerException ignored) {
            // ignore errors when app was not yet initialized
        } catch (Exception exception) {
            AppLogger.Companion.logError("AVCoreWrapper, setLocation", exception);
        }
    }

    public void stopServices(Context context) {
        // Records a telemetry event before stopping the services, then resets the static location
        // source to Undefined while keeping the coordinates for the next setup.
        AppLogger.Companion.logTrace("AVCoreWrapper, stopServices");
        telemetryEvent(TelemetryKey.A_STOP_SERVICES.toString());
        serviceControl.stop(context);
        coreLocationSource = com.torroren.avcore.legacy.CoreLegacy.LocationSource.Undefined;
    }
}
