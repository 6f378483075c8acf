/*
 * Cordova plugin that answers the "check" action by opening the scan activity, then turns that
 * activity's result into a JSON reply on the saved callback. execute stores the callback,
 * registers for activity results and starts the scan on the UI thread. onActivityResult matches
 * the request code and maps the result code to one reply. The stored callback is the only state
 * the two calls share.
 */
package com.tormenex.plugins.vigi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VigiCheck extends CordovaPlugin {

    private static final String TAG = "VigiCheck";
    /**
     * Holds the context of the latest execute call. It is overwritten before the action is
     * checked, so any new call, even an unknown action, replaces the one a pending scan will
     * answer.
     */
    private CallbackContext callbackContext = null;
    /**
     * Request code that ties the started scan to onActivityResult; results with any other code are
     * ignored.
     */
    private static int LAUNCH_SCAN_ACTIVITY = 100;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        final Context context = this.cordova.getActivity().getApplicationContext();

        Log.e(TAG,">>>>> In execute !!!");

        final CordovaPlugin self = this;

        if(action.equals("check")) {
            Log.e(TAG,">>>>> In check !!!");
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(context, AvScanActivityJavaOverride.class);
                    // Registering first makes Cordova route the scan activity's result to
                    // onActivityResult here.
                    cordova.setActivityResultCallback(self);
                    cordova.getActivity().startActivityForResult(intent, LAUNCH_SCAN_ACTIVITY);
                }
            });
            // Returning true keeps the call open and the reply comes later from onActivityResult;
            // false makes Cordova report the action as invalid.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Restores the callback context used to deliver the scan result.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle b, CallbackContext callbackContext) {
        // Refills the callback when the host activity was recreated while the scan was open, so
        // the result still reaches the script.
        this.callbackContext = callbackContext;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        Log.e(TAG,">>>>> onActivityResult");

        if (requestCode == LAUNCH_SCAN_ACTIVITY) {

            Log.e(TAG,">>>>> onActivityResult2");

            // Every branch answers through success, never error, so the script tells outcomes
            // apart by the "action" field or the scan fields.
            if(resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("json")) {
                    try {
                        JSONObject output = new JSONObject(intent.getStringExtra("json"));
                        this.callbackContext.success(output);
                    } catch (JSONException err) {
                        Log.e(TAG, "Impossible to serialize to JSON", err);
                    }
                }
                else {
                    JSONObject json = new JSONObject();
                    try {
                        // resultCode is always RESULT_OK (-1) here, giving
                        // {"action":"OK_no_data","resultCode":-1}.
                        json.put("action","OK_no_data");
                        json.put("resultCode",resultCode);
                        this.callbackContext.success(json);
                    } catch (JSONException err) {
                        Log.e(TAG, "Impossible to serialize to JSON", err);
                    }
                    Log.i(TAG,"Scan ok no data");
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                JSONObject json = new JSONObject();
                try {
                    json.put("action","canceled");
                    this.callbackContext.success(json);
                } catch (JSONException err) {
                    Log.e(TAG, "Impossible to serialize to JSON", err);
                }
                Log.i(TAG,"Scan canceled");
            } else {
                JSONObject json = new JSONObject();
                try {
                    // For example, RESULT_FIRST_USER (1) from an unrecoverable scan error gives
                    // {"action":"other","resultCode":1}.
                    json.put("action","other");
                    json.put("resultCode",resultCode);
                    this.callbackContext.success(json);
                } catch (JSONException err) {
                    Log.e(TAG, "Impossible to serialize to JSON", err);
                }
                Log.i(TAG,"Scan other");
            }
        }
    }
}
