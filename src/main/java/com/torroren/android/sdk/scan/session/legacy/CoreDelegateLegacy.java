/*
 * Connects a legacy scanning core to the app: the core calls back into this delegate, which saves
 * reported values through AvSdkSettings and forwards each event to an optional ScanListener.
 * stateChanged drives the main flow. It records the session ID at FindingLabel and the SLID plus
 * raw code data at Authenticating, then combines them into an AvScanResult at
 * AuthenticationCompleted, so the order of states matters. The latest state lives in a static
 * field shared by all instances and is also passed along with network busy changes. Listener calls
 * are skipped when no listener is set, but settings writes still happen.
 */
package com.torroren.android.sdk.scan.session.legacy;

import app.log.AppLogger;
import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.result.listener.ScanListener;
import com.torroren.avcore.legacy.ICoreDelegateLegacy;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.Arrays;

public class CoreDelegateLegacy implements ICoreDelegateLegacy {

    /**
     * Returns the listener last stored by setFlowController, or null if none was stored.
     */
    public ScanListener getFlowController() {
        return scanFlowDelegateLegacy;
    }


    //region ----- application-specific properties --------------
    /** last state reported by the core */
    public static StateLegacy currentCoreState;
    //endregion

    //region ----- internal properties --------------
    private ScanListener scanFlowDelegateLegacy;
    /**
     * Supplies the Android context and the core's session data. Every method that builds
     * AvSdkSettings reads it, so it must be set before the core calls in.
     */
    protected CoreLegacy coreControlLegacy;
    /** values collected during the flow, used to build the scan result */
    private String sessionID, slid;
    private byte[] codeRawData;
    private com.torroren.avcore.legacy.CoreLegacy.CodeRawType codeRawType;
    private String codeRawText;
    //endregion



    //region ----- ICoreDelegate implementation ------

    @Override
    public void writeSettings(String configJsonStr) {
        AppLogger.Companion.logTrace("CoreDelegate, writeSettings");

        // The JSON string is stored as given, without parsing. A fresh AvSdkSettings is created on
        // each call rather than kept.
        AvSdkSettings settings = new AvSdkSettings(coreControlLegacy.getContext());
        settings.setCoreV6Settings(configJsonStr);
    }

    @Override
    public void setUsabilityId(long usabilityId) {
        AppLogger.Companion.logTrace("CoreDelegate, setUsabilityId: "+usabilityId);

        AvSdkSettings settings = new AvSdkSettings(coreControlLegacy.getContext());
        settings.setSuggestedUsabilityId(usabilityId);

        // The listener is notified only after the ID has been written to settings.
        if (scanFlowDelegateLegacy != null) {
            scanFlowDelegateLegacy.showUsabilityId();
        }
    }

    @Override
    public void networkBusyStateChanged (final boolean isBusy) {
        // currentCoreState is null until the first stateChanged call, so a busy event arriving
        // before then passes null to the listener.
        AppLogger.Companion.logTrace("CoreDelegate, networkBusyStateChanged: "+isBusy+", "+currentCoreState);
        if (scanFlowDelegateLegacy != null) {
            scanFlowDelegateLegacy.networkBusyStateChanged(isBusy, currentCoreState);
        }
    }

    @Override
    public void labelDetected() {
        AppLogger.Companion.logTrace("CoreDelegate, labelDetected");

        if (scanFlowDelegateLegacy != null) {
            scanFlowDelegateLegacy.labelDetected();
        }
    }

    /**
     * Implementation of the main authentication flow:
     * the values reported along the way are kept until the scan result is built.
     */
    @Override
    public void stateChanged (StateLegacy state, boolean containsData) {
        switch (state) {
            case FindingLabel:
            {
                AppLogger.Companion.logTrace("CoreDelegate, FindingLabel");

                currentCoreState = StateLegacy.FindingLabel;

                // store installID and session ID
                AvSdkSettings settings = new AvSdkSettings(coreControlLegacy.getContext());
                settings.setRecentInstallId(CoreLegacy.getInstallID());

                // Kept in a field as well as in settings because AuthenticationCompleted later
                // needs it to build the result.
                sessionID = CoreLegacy.getSessionID();
                settings.setLegacyRecentSessionId(sessionID);
                AppLogger.Companion.logTrace("CoreDelegate, sessionID value: "+sessionID);

                // report name and interval settings
                settings.setIncidentReportConfig(String.format("{\"incident\":%s}", Arrays.toString(coreControlLegacy.getIncidentConfig())));

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.findingLabel();
                }
                break;
            }
            case Authenticating:
            {
                AppLogger.Companion.logTrace("CoreDelegate, Authenticating");

                currentCoreState = StateLegacy.Authenticating;

                // These four values are held until AuthenticationCompleted builds the result, and
                // a later Authenticating overwrites them.
                slid = coreControlLegacy.getSlid();
                codeRawType = coreControlLegacy.getCodeRawType();
                codeRawData = coreControlLegacy.getCodeRawData();
                codeRawText = coreControlLegacy.getCodeRawText();

                AvSdkSettings settings = new AvSdkSettings(coreControlLegacy.getContext());
                settings.setRecentSlid(slid); // store the SLID
                AppLogger.Companion.logTrace("CoreDelegate, slid value: "+slid);

                String incidentValues = CoreLegacy.getIncidentConfiguration();
                // Only a non-empty value that is not the literal text null replaces the config.
                // Otherwise the value written at FindingLabel stays.
                if(!incidentValues.isEmpty() && !incidentValues.equalsIgnoreCase("null")) {
                    settings.setIncidentReportConfig(incidentValues);
                    AppLogger.Companion.logTrace("CoreDelegate, incident values: "+incidentValues);
                }

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.authenticating(slid);
                }

                break;
            }
            case AuthenticationCompleted:
            {
                AppLogger.Companion.logTrace("CoreDelegate, AuthenticationCompleted");

                currentCoreState = StateLegacy.AuthenticationCompleted;

                // Create ScanResult.
                final AvScanResult scanResult = coreControlLegacy.mapScanResult(sessionID, slid, codeRawType, codeRawData, codeRawText);

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.authenticationCompleted(scanResult);
                }

                break;
            }
            case NetworkError:
            {
                AppLogger.Companion.logTrace("CoreDelegate, NetworkError");

                currentCoreState = StateLegacy.NetworkError;

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.connectionFailure();
                }
                break;
            }
            case UpdateRequired:
            {
                AppLogger.Companion.logTrace("CoreDelegate, UpdateRequired");

                currentCoreState = StateLegacy.UpdateRequired;

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.showUpdateRequired();
                }
                break;
            }
            case Error:
            {
                AppLogger.Companion.logTrace("CoreDelegate, Error");

                currentCoreState = StateLegacy.Error;

                // The error log is fetched before the listener check, so it is read even when no
                // listener is set.
                String errorLog = CoreLegacy.getErrorLog();

                if (scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.showUnexpectedError(errorLog, false);
                }
                break;
            }
        }
    }

    //endregion

    //region ----- public methods -----------
    /**
     * Method to set delegate implementation for scan flow specific methods from outside class
     * @param listener the scan flow listener
     */
    public void setFlowController(ScanListener listener) {
        // Can be called at any time. Passing null stops all forwarding, while settings writes
        // continue.
        scanFlowDelegateLegacy = listener;
    }
    //endregion
}
