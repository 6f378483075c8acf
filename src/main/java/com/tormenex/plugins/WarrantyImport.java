/*
 * Moves stored warranty forms out of the app's private files into JSON files on external storage.
 * storageMigration reads the index "filesystem.txt" through getAllWarrantyForms and keeps the
 * paths of rows marked as warranty forms. Each form is parsed and rebuilt by toNewJson, which
 * renames keys, converts checkbox strings to booleans and inlines photos as base64. Each result is
 * written to a numbered file under nxcache. Only after every form is written is the whole private
 * files directory deleted, so an exception partway leaves the source files in place.
 */
package com.tormenex.plugins;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarrantyImport {
    /**
     * Source of openFileInput, getFileStreamPath and getFilesDir, so every input path is relative
     * to this context's private files directory.
     */
    private Context context;

    public WarrantyImport(Context context) {
        this.context = context;
    }

    /**
     * A null name is passed through so an absent photo key yields null. Otherwise the whole
     * private file is read into memory, and Base64.DEFAULT output contains line breaks.
     */
    private String base64(String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }

        // Read local file
        try (FileInputStream file = context.openFileInput(fileName)) {
            byte[] bytes = IOUtils.toByteArray(file);

            // Convert to base64
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
    }

    /** The paths of the warranty forms in the index, or null when there is no index. */
    private List<String> getAllWarrantyForms() throws IOException, JSONException {
        // An index with no matching rows yields this empty list, which storageMigration handles
        // differently from the null returned for a missing index.
        List<String> result = new ArrayList<>();
        // File missing.
        if (!context.getFileStreamPath("filesystem.txt").exists()) {
            return null;
        }
        try (FileInputStream file = context.openFileInput("filesystem.txt")) {
			String json = IOUtils.toString(file, StandardCharsets.UTF_8);

            // The index must be a JSON array whose elements are all objects; getJSONObject throws
            // JSONException on any other element and aborts the whole scan.
            JSONArray content = new JSONArray(json);

            for (int i = 0; i < content.length(); i++) {
                JSONObject row = content.getJSONObject(i);

                // Rows without a path are skipped even when their doctype matches.
                if (!row.has("path")) {
                    continue;
                }

                // A missing doctype defaults to "", so only rows explicitly typed docTypeWarranty
                // are collected.
                if (row.optString("doctype", "").equals("docTypeWarranty")) {
                    String path = row.getString("path");

                    result.add(path);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first, so a directory's children are removed before the directory itself is deleted.
     * The boolean results of delete are ignored.
     */
    private void deleteRecursive(File dir) {
        // Delete file or empty dir.
        if (dir.isDirectory()) {
            for (File file: dir.listFiles()) {
                deleteRecursive(file);
            }
        }

        dir.delete();
    }

    public void storageMigration() throws IOException, JSONException {
        // Numbers the output files from 1 in index order, so two forms with the same productId
        // still get distinct names.
        int i = 1;

        List<String> warrantyFormPaths = getAllWarrantyForms();
        // Without an index there is nothing to migrate, and the files stay.
        if (warrantyFormPaths == null) {
            return;
        }

        for (String path : warrantyFormPaths) {
            String json;
            // The index path is opened inside the private files directory; a missing file throws
            // and stops the migration before anything is deleted.
            try (FileInputStream jsonFile = context.openFileInput(path)) {
                json = IOUtils.toString(jsonFile, StandardCharsets.UTF_8);
            }

            JSONObject oldJson = new JSONObject(json);

            JSONObject jsonData = toNewJson(oldJson);

            File sdCardLocation = Environment.getExternalStorageDirectory();
            // For example, productId "A12" on the first form gives "nxcache/warranty_A12_1.json";
            // a missing productId gives "nxcache/warranty__1.json".
            String fileName = String.format("nxcache/warranty_%s_%d.json", jsonData.optString("productId", ""), i);

			File newFile = new File(sdCardLocation, fileName);
			// Creates the nxcache directory on external storage if needed; an existing file with
			// the same name is overwritten by the stream below.
			newFile.getParentFile().mkdirs();
			FileOutputStream outputFile = new FileOutputStream(newFile);
			// Nested finally blocks close the writer, which flushes its buffer, and then the
			// underlying stream, even if write throws.
			try {
				OutputStreamWriter outputStream = new OutputStreamWriter(outputFile);

				try {
					outputStream.write(jsonData.toString());
				} finally {
				    outputStream.close();
                }
			} finally {
				outputFile.close();
            }

            i++;
        }

        // Reached only after every indexed form has been written. It removes everything in the
        // private files directory, including the index, the form files and the photos.
        deleteRecursive(context.getFilesDir());
    }

    private JSONObject toNewJson(JSONObject oldData) throws IOException, JSONException {
        // Text fields read without a fallback become "" when missing. Fields read with a null
        // fallback pass null through. Checkbox fields become true only for the exact string
        // "checked".
        JSONObject result = new JSONObject();

        // allValid is true only when validationStatus equals "complete". The email fields,
        // sendCopyToTormenex and the empty formsModified array are fixed starting values, not
        // copied from the old form.
        result.put("id", "warranty-form")
            .put("productId", oldData.optString("productId", null))
            .put("formsModified", new JSONArray())
            .put("allValid", oldData.optString("validationStatus").equals("complete"))

            .put("email1", "")
            .put("email2", "")
            .put("email3", "")
            .put("email4", "")
            .put("sendCopyToTormenex", false)

            .put("firstName", oldData.optString("warrantyInstallFirstNameKey"))
            .put("lastName", oldData.optString("warrantyInstallLastNameKey"))
            .put("companyName", oldData.optString("warrantyInstallCompanyNameKey"))
            .put("companyAddress", oldData.optString("warrantyInstallCompanyAddressKey"))
            .put("postalCode", oldData.optString("warrantyInstallCompanyZipKey"))
            .put("city", oldData.optString("warrantyInstallCompanyCityKey"))
            .put("country", oldData.optString("warrantyInstallCompanyCountryKey"))
            .put("productName", oldData.optString("productName"))

            .put("conductor", oldData.optString("warrantyDataConductorKey", null))
            .put("power", oldData.optString("warrantyDataPowerKey", null))
            .put("linear", oldData.optString("warrantyDataLinearKey", null))
            .put("length", oldData.optString("warrantyDataLengthKey", null))
            .put("resistance", oldData.optString("warrantyDataResistanceKey", null))
            .put("voltage", oldData.optString("warrantyDataVoltageKey", null))

            .put("roomType", oldData.optString("warrantyRoomRoomtypeKey", null))
            .put("roomOther", oldData.optString("warrantyRoomOtherKey"))
            .put("roomArea", oldData.optString("warrantyRoomAreaKey", null))
            .put("roomControlSystem", oldData.optString("warrantyRoomControlSystemKey", null))
            .put("roomControlOther", oldData.optString("warrantyRoomControlOtherKey"))
            .put("roomSensor", oldData.optString("warrantyRoomSensorKey", null))
            .put("roomSensorOther", oldData.optString("warrantyRoomSensorOtherKey"))
            .put("roomOwnerName", oldData.optString("warrantyRoomOwnerNameKey"))
            .put("roomOwnerAddress", oldData.optString("warrantyRoomOwnerAddressKey"))
            .put("roomOwnerZip", oldData.optString("warrantyRoomOwnerZipKey"))
            .put("roomOwnerCity", oldData.optString("warrantyRoomOwnerCityKey"))
            .put("roomOwnerCountry", oldData.optString("warrantyRoomOwnerCountryKey"))
            .put("roomOwnerPhone", oldData.optString("warrantyRoomOwnerPhoneKey"))

            // Photos.
            .put("warrantyPhoto0", base64(oldData.optString("warrantyPhoto0", null)))
            .put("warrantyPhoto1", base64(oldData.optString("warrantyPhoto1", null)))
            .put("warrantyPhoto2", base64(oldData.optString("warrantyPhoto2", null)))
            .put("warrantyPhoto3", base64(oldData.optString("warrantyPhoto3", null)))
            .put("warrantyPhoto4", base64(oldData.optString("warrantyPhoto4", null)))
            .put("warrantyPhoto5", base64(oldData.optString("warrantyPhoto5", null)))
            .put("warrantyPhoto6", base64(oldData.optString("warrantyPhoto6", null)))
            .put("warrantyPhoto7", base64(oldData.optString("warrantyPhoto7", null)))

            // Measurements.
            .put("measureInsulationBeforeInstall", oldData.optString("warrantyMeasureInsulationBeforeInstallKey", null))
            .put("measureInsulationBeforePour", oldData.optString("warrantyMeasureInsulationBeforePourKey", null))
            .put("measureInsulationBeforeConnect", oldData.optString("warrantyMeasureInsulationBeforeConnectKey", null))
            .put("measureConductorBeforeInstall", oldData.optString("warrantyMeasureConductorBeforeInstallKey", null))
            .put("measureConductorBeforePour", oldData.optString("warrantyMeasureConductorBeforePourKey", null))
            .put("measureConductorBeforeConnect", oldData.optString("warrantyMeasureConductorBeforeConnectKey", null))

            // Construction.
            .put("constructDistance", oldData.optString("warrantyConstructDistanceKey", null))
            .put("constructNumberOfCables", oldData.optString("warrantyConstructNumberOfCablesKey", null))
            .put("constructHeatedArea", oldData.optString("warrantyConstructHeatedAreaKey", null))
            .put("constructAreaOutput", oldData.optString("warrantyConstructAreaOutputKey", null))
            .put("constructCircuitBreakerSize", oldData.optString("warrantyConstructCircuitBreakerSizeKey", null))
            .put("constructCircuitBreakerOther", oldData.optString("warrantyConstructCircuitBreakerOtherKey"))
            .put("constructTripLevel", oldData.optString("warrantyConstructTripLevelKey").equals("checked"))
            .put("constructConfirmTempLimit", oldData.optString("warrantyConstructConfirmTempLimitKey").equals("checked"))
            .put("constructAdditional", oldData.optString("warrantyConstructAdditionalKey"))

            // Ground.
            .put("groundCable", oldData.optString("warrantyGroundCableKey").equals("checked"))
            .put("groundChicken", oldData.optString("warrantyGroundChickenKey").equals("checked"))
            .put("groundOther", oldData.optString("warrantyGroundOtherKey").equals("checked"))
            .put("groundDetails", oldData.optString("warrantyGroundDetailsKey"));

        return result;
    }
}
