/*
 * Callbacks a scan session reports to its UI: progress steps (finding a label, authenticating an
 * slid, detection, completion with a result, usability id), error notices and changes in network
 * busy state.
 */
package com.torroren.android.sdk.scan.result.listener;

import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.avcore.legacy.dtos.StateLegacy;

public interface ScanListener {

    void findingLabel();

    void authenticating(String slid);

    void labelDetected();

    void authenticationCompleted(AvScanResult avScanResult);

    void showUsabilityId();


    // ERROR CALLBACKS //

    /**
     * [Network Error]
     */
    void connectionFailure();

    /**
     * [Force Update]
     */
    void showUpdateRequired();

    void showUnexpectedError(String msg, boolean shouldExit);


    void networkBusyStateChanged(boolean busy, StateLegacy state);

}
