/*
 * Runs the scan screen as its own scan-flow delegate, so the scanner's callbacks decide what the
 * launching activity gets back. The constructor installs AvScanConfigOverride before the activity
 * starts. A completed scan is flattened into a JSONObject. The up button or a back press only
 * finishes, which leaves the default canceled result.
 */
package com.tormenex.plugins.vigi;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.integration.views.scan.legacy.AvScanActivityLegacy;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan screen started by VigiCheck. It is its own flow delegate and returns the scan as a JSON
 * string in the "json" extra with RESULT_OK, or RESULT_FIRST_USER after an unrecoverable error.
 */
public class AvScanActivityJavaOverride
        extends AvScanActivityLegacy
        implements IAvFlowDelegate {

    private static final String TAG = "AvScanActivityJavaOverride";

    /**
     * Set in the constructor so the configuration, and with it the API key, is in place before any
     * lifecycle method runs.
     */
    public AvScanActivityJavaOverride() {
        this.setScanConfig(new AvScanConfigOverride());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, ">>>>> on Start !!!");
        enableReturnButton();
    }

    /**
     * Shows the up arrow and hides the title and icon; a tap on the arrow reaches
     * onOptionsItemSelected as android.R.id.home.
     */
    private void enableReturnButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow is handled like back. The item is still passed to super, and super's answer
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is skipped; finishing without setResult gives the caller
        // RESULT_CANCELED, which VigiCheck reports as "canceled".
        finish();
    }

    @Override
    public void avUnrecoverableError(AvScanError avScanError, URL originalUrl) {
        Log.e(TAG, ">>>>> ERRROR" + avScanError.toString());
        // The caller receives RESULT_FIRST_USER, which VigiCheck answers as "other".
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void avScanDidCompleteWithResult(AvScanResult avScanResult) {
        Log.e(TAG, ">>>>> Scan did complete");
        final Intent data = new Intent();

        // If any put throws, the "json" extra is never added but RESULT_OK is still sent, so
        // VigiCheck answers "OK_no_data".
        try {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes a key whose value is null, so a null session ID,
            // SLID or raw text is left out. The fields guarded with "" are written as empty
            // strings instead.
            json.put("authentic", avScanResult.isAuthentic());
            json.put("sessionID", avScanResult.getSessionId());
            json.put("SLID", avScanResult.getSlid());
            json.put("codeRawType", (avScanResult.getCodeRawType() == null) ? "" : avScanResult.getCodeRawType().toString());
            json.put("codeRawText", avScanResult.getCodeRawText());
            json.put("authResult", (avScanResult.getAuthenticationResult() == null) ? "" : avScanResult.getAuthenticationResult().toString());
            json.put("resultAction", avScanResult.getResultAction().toString());
            json.put("resultURL", (avScanResult.getResultUrl() != null) ? avScanResult.getResultUrl() : "");
            json.put("campaignAction", avScanResult.getCampaignAction().toString());
            json.put("campaignURL", (avScanResult.getCampaignUrl() != null) ? avScanResult.getCampaignUrl() : "");
            data.putExtra("json", json.toString());
        } catch (JSONException err) {
            Log.e(TAG, "Impossible to serialize to JSON", err);
        }

        Log.e(TAG, ">>>>> result " + avScanResult.getSlid());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void avReadyToScan() {
        Log.e(TAG, "Ready to scan");
    }

    @Override
    public void avScanningLabel(String s) {
        Log.e(TAG, "Scan in progress " + s);
    }

}
