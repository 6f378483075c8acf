/*
 * Drives the NxSettings plugin through CordovaBridge as the JavaScript side would, reading the
 * encoded answer each call queues. "retrieve" must answer the stored settings as an eleven-field
 * JSON object. An unknown action must be refused. "convertWarranty" must read the document list in
 * filesystem.txt, write each warranty form to nxcache on external storage with renamed fields and
 * inlined photos, then delete the old files. With no list it does nothing, and when a write fails
 * it answers an error and keeps every source file.
 */
package com.tormenex.plugins

import android.content.Context
import android.os.Environment
import com.tormenex.tormenex.CordovaBridge
import com.tormenex.tormenex.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class NxSettingsTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a freshly set up activity and
     * empty app storage.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = CordovaBridge(activity)

    /** The JSON payload of the first answer, e.g. "S01 cb {...}". */
    private fun payload(answer: String) = answer.substring(answer.indexOf('{'))

    @Test
    fun retrieveAnswersTheStoredSettings() {
        // Each answer field maps to the preference key it is read from; every key holds "<field>
        // value", so a wrong mapping shows up as a mismatched value.
        val fields = mapOf("postalCode" to "settingsCompanyZipKey", "website" to "settingsCompanyWebsiteKey",
            "country" to "settingsCompanyCountryKey", "companyName" to "settingsCompanyNameKey",
            "companyAddress" to "settingsCompanyAddressKey", "firstName" to "settingsFirstNameKey",
            "lastName" to "settingsLastNameKey", "language" to "settingsLanguageKey", "email" to "settingsEmailKey",
            "city" to "settingsCompanyCityKey", "site" to "settingsSiteKey")
        // The plugin must read the private "Tormenex" preferences, since only that file is filled
        // here.
        val prefs = activity.getSharedPreferences("Tormenex", Context.MODE_PRIVATE).edit()
        fields.forEach { (field, key) -> prefs.putString(key, "$field value") }
        // apply() updates the in-memory preferences at once, so the exec below already sees the
        // values.
        prefs.apply()

        val answer = bridge.exec("NxSettings", "retrieve")

        // In Cordova's encoding "S01" means success, callback not kept, status OK (1), followed by
        // the callback id that exec builds from service and action.
        assertTrue(answer, answer.contains("S01 NxSettingsretrieve"))
        val r = JSONObject(payload(answer))
        // Exactly eleven keys: the mapped fields and nothing else.
        assertEquals(11, r.length())
        fields.keys.forEach { assertEquals("$it value", r.getString(it)) }
    }

    @Test
    fun unknownActionIsRefusedAsInvalid() {
        // "erase" is not an action the plugin handles.
        val answer = bridge.exec("NxSettings", "erase")

        // PluginResult.Status.INVALID_ACTION (7) as an error answer
        assertTrue(answer, answer.contains("F07 NxSettingserase"))
    }

    @Test
    fun convertWarrantyMigratesEachWarrantyFormAndClearsTheFiles() {
        // The photo bytes 1, 2, 3 have the Base64 form "AQID", checked after migration.
        activity.openFileOutput("photo.jpg", Context.MODE_PRIVATE).use { it.write(byteArrayOf(1, 2, 3)) }
        // A warranty form with a complete status, an installer name, a photo reference and a
        // checked ground cable.
        activity.openFileOutput("w1.json", Context.MODE_PRIVATE).use {
            it.write(JSONObject().put("productId", "P7").put("validationStatus", "complete")
                .put("warrantyInstallFirstNameKey", "Ada").put("warrantyPhoto0", "photo.jpg")
                .put("warrantyGroundCableKey", "checked").toString().toByteArray())
        }
        // Listed below as an invoice, so it must not be migrated.
        activity.openFileOutput("other.json", Context.MODE_PRIVATE).use { it.write("{}".toByteArray()) }
        // Three list entries: the warranty, the invoice, and a warranty with no path; only the
        // first can produce output.
        activity.openFileOutput("filesystem.txt", Context.MODE_PRIVATE).use {
            it.write(JSONArray().put(JSONObject().put("path", "w1.json").put("doctype", "docTypeWarranty"))
                .put(JSONObject().put("path", "other.json").put("doctype", "docTypeInvoice"))
                .put(JSONObject().put("doctype", "docTypeWarranty")).toString().toByteArray())
        }
        // Emptied first so the listing below holds only what this run writes.
        val cache = File(Environment.getExternalStorageDirectory(), "nxcache")
        cache.deleteRecursively()

        val answer = bridge.exec("NxSettings", "convertWarranty")

        assertTrue(answer, answer.contains("S01 NxSettingsconvertWarranty"))
        // One file only: the invoice and the pathless entry are skipped, and the name carries the
        // form's productId.
        assertEquals(listOf("warranty_P7_1.json"), cache.list()!!.toList())
        val migrated = JSONObject(File(cache, "warranty_P7_1.json").readText())
        assertEquals("P7", migrated.getString("productId"))
        // validationStatus "complete" becomes allValid true.
        assertTrue(migrated.getBoolean("allValid"))
        // Prefixed keys are renamed, and the "checked" ground cable value becomes the boolean
        // true.
        assertEquals("Ada", migrated.getString("firstName"))
        assertTrue(migrated.getBoolean("groundCable"))
        // The photo reference is replaced by the Base64 of the file's bytes; trim drops any line
        // break the encoding appends.
        assertEquals("AQID", migrated.getString("warrantyPhoto0").trim())
        // The list file is removed once the forms are migrated.
        assertFalse(File(activity.filesDir, "filesystem.txt").exists())
    }

    @Test
    fun convertWarrantyWithoutFilesystemListMigratesNothing() {
        // An unrelated file must survive a call that finds no list.
        activity.openFileOutput("notes.txt", Context.MODE_PRIVATE).use { it.write("kept".toByteArray()) }
        val cache = File(Environment.getExternalStorageDirectory(), "nxcache")
        cache.deleteRecursively()

        val answer = bridge.exec("NxSettings", "convertWarranty")

        assertTrue(answer, answer.contains("S01 NxSettingsconvertWarranty"))
        // Without a list the cache directory is not even created.
        assertFalse(cache.exists())
        assertEquals("kept", File(activity.filesDir, "notes.txt").readText())
    }

    @Test
    fun convertWarrantyOnAFullStorageAnswersAnErrorAndKeepsTheFiles() {
        // A minimal warranty form; it only has to be listed for a write to be attempted.
        activity.openFileOutput("w1.json", Context.MODE_PRIVATE).use { it.write(JSONObject().put("productId", "P7").toString().toByteArray()) }
        activity.openFileOutput("filesystem.txt", Context.MODE_PRIVATE).use {
            it.write(JSONArray().put(JSONObject().put("path", "w1.json").put("doctype", "docTypeWarranty")).toString().toByteArray())
        }
        val cache = File(Environment.getExternalStorageDirectory(), "nxcache")
        cache.deleteRecursively()
        // The directory must exist to hold the link to /dev/full, and is left in place so the
        // plugin writes through that link.
        cache.mkdirs()
        // a full storage: the migrated form's file takes no bytes
        Files.createSymbolicLink(File(cache, "warranty_P7_1.json").toPath(), Paths.get("/dev/full"))

        // Writes to /dev/full fail for lack of space, so the migration's write throws.
        val answer = bridge.exec("NxSettings", "convertWarranty")

        // PluginResult.Status.ERROR (9)
        assertTrue(answer, answer.contains("F09 NxSettingsconvertWarranty"))
        // On failure nothing is deleted: both the form and the list are still present.
        assertTrue(File(activity.filesDir, "w1.json").exists())
        assertTrue(File(activity.filesDir, "filesystem.txt").exists())
    }
}
