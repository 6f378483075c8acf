/*
 * Cordova plugin with two actions. "retrieve" reads eleven user and company settings from the
 * private "Tormenex" shared preferences and returns them to the web side as one JSON object.
 * "convertWarranty" runs WarrantyImport.storageMigration and reports either success or the
 * IOException message. Any other action returns false.
 */
package com.tormenex.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxSettings extends CordovaPlugin {

    @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Each preference is read with a null default, so a setting that was never saved is passed to
    // put as null rather than as an empty string.
    if (action.equals("retrieve")) {
        SharedPreferences sharedPref = cordova.getActivity().getSharedPreferences(
          "Tormenex", Context.MODE_PRIVATE);

        JSONObject r = new JSONObject();
        r.put("postalCode", sharedPref.getString("settingsCompanyZipKey", null));
        r.put("website", sharedPref.getString("settingsCompanyWebsiteKey", null));
        r.put("country", sharedPref.getString("settingsCompanyCountryKey", null));
        r.put("companyName", sharedPref.getString("settingsCompanyNameKey", null));
        r.put("companyAddress", sharedPref.getString("settingsCompanyAddressKey", null));
        r.put("firstName", sharedPref.getString("settingsFirstNameKey", null));
        r.put("lastName", sharedPref.getString("settingsLastNameKey", null));
        r.put("language", sharedPref.getString("settingsLanguageKey", null));
        r.put("email", sharedPref.getString("settingsEmailKey", null));
        r.put("city", sharedPref.getString("settingsCompanyCityKey", null));
        r.put("site", sharedPref.getString("settingsSiteKey", null));

        // The callback is answered before returning true; true only tells Cordova the action name
        // was recognised.
        callbackContext.success(r);

        return true;
    } else if (action.equals("convertWarranty")) {
        try {
            // The plugin's activity is the Context used for both the private files and external
            // storage, so the migration runs synchronously on the calling thread.
            WarrantyImport warrantyImport = new WarrantyImport(cordova.getActivity());
            warrantyImport.storageMigration();
            callbackContext.success();
        } catch (IOException ex) {
            // Only IOException is reported through the callback; a JSONException from a malformed
            // form or index is thrown out of execute instead.
            callbackContext.error(ex.getMessage());
        }

        return true;
    }
    // Unrecognised actions return false without using the callback.
    return false;
  }
}
