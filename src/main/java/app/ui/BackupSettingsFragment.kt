/*
 * Lets the user save the app's default shared preferences to a document they pick and load them
 * back later. Backup asks for a target through a create-document picker, then copies the raw
 * preferences XML through a stream that XORs each byte with 0xa2. Restore opens a picked document
 * and checks whether it begins with an XML declaration to decide whether to decode it. It then
 * parses the preference elements into one editor. After a successful restore, automatic sync is
 * switched off, a dialog is shown, and confirming restarts the app.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.settings.SettingsBaseFragment
import com.cylenex.autosync.util.Utils
import com.cylenex.megasync.R
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class BackupSettingsFragment : SettingsBaseFragment() {

    /**
     * Both launchers are registered here rather than inside the click listeners, because AndroidX
     * requires registerForActivityResult to run before the fragment is started.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_backup)

        val screen = preferenceScreen

        // Backup button
        val backupToFile = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
            backupSettings(requireActivity(), uri)
        }
        // The !! throws if the settings XML resource has no preference with this key.
        screen.findPreference<Preference>("PREF_BACKUP_SETTINGS")!!
            .setOnPreferenceClickListener {
                // When no app can handle the picker, the exception is only logged, and the click
                // is still reported as handled by returning true.
                try {
                    val filename = createBackupFileName()
                    backupToFile.launch(filename)
                } catch (e: ActivityNotFoundException) {
                    Logger.error("Cannot select backup file using Intent.ACTION_CREATE_DOCUMENT", e)
                }
                true
            }

        // Restore button
        val restoreFromFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            restoreSettings(requireActivity(), uri)
        }
        screen.findPreference<Preference>("PREF_RESTORE_SETTINGS")!!
            .setOnPreferenceClickListener {
                try {
                    restoreFromFile.launch(arrayOf("*/*"))
                } catch (e: ActivityNotFoundException) {
                    Logger.error("Cannot select backup file using Intent.ACTION_OPEN_DOCUMENT", e)
                }
                true
            }
    }

    private fun createBackupFileName(): String {
        // A fixed US locale keeps the digits ASCII, and the year-first pattern makes backup names
        // sort in time order.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val formattedDate = sdf.format(Date())
        return AppContextHolder.INSTANCE.appContext.getString(R.string.backupFilePrefix) + "_" + formattedDate + ".backup"
    }

    private fun backupSettings(activity: android.app.Activity, uri: Uri?) {
        if (uri == null)
            return

        Utils.logEvent("backup-settings")

        // Resolves from the files directory to the sibling shared_prefs directory, where the
        // default preferences file for this package is kept.
        val prefsFile =
            File(activity.filesDir, "../shared_prefs/" + activity.packageName + "_preferences.xml")

        try {
            val input = FileInputStream(prefsFile)
            // A null stream becomes an exception here, which the catch below turns into the
            // backupFailed message.
            val fout = activity.contentResolver.openOutputStream(uri)!!
            // FilterOutputStream routes array writes through write(Int) one byte at a time, so
            // every copied byte is encoded.
            val output = BackupOutputStream(fout)
            Utils.copyStream(input, output)
            output.close()
            fout.close()
        } catch (e: Exception) {
            Logger.error("Failed to backup settings: {} => {}", prefsFile.path, uri, e)
            Utils.showMessageById(activity, R.string.backupFailed)
        }
    }

    private fun restoreSettings(activity: android.app.Activity, uri: Uri?) {
        if (uri == null)
            return

        Utils.logEvent("restore-settings")

        try {
            val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            // This first stream only sniffs the header; it is closed and the document reopened
            // because the stream cannot be rewound.
            var fin: InputStream = activity.contentResolver.openInputStream(uri)!!

            val header = ByteArray(5)
            // A short file or short read gives rc below 5, and the file is then treated as
            // encoded.
            val rc = fin.read(header)
            fin.close()
            fin = activity.contentResolver.openInputStream(uri)!!

            // Parse the XML
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()

            // A backup that does not start with an XML declaration is XOR-encoded
            if (rc != 5 || String(header, Charsets.UTF_8) != "<?xml") {
                fin = RestoreInputStream(fin)
            }

            // use closes the stream even when parsing throws.
            fin.use { input ->
                parser.setInput(input, null)
                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            val tag = parser.name
                            // Strings keep their value as element text; the other scalar types
                            // keep it in a value attribute.
                            val key = parser.getAttributeValue(null, "name")
                            when (tag) {
                                "string" -> editor.putString(key, parser.nextText())
                                "int" -> editor.putInt(
                                    key,
                                    parser.getAttributeValue(null, "value")!!.toInt()
                                )

                                "long" -> editor.putLong(
                                    key,
                                    parser.getAttributeValue(null, "value")!!.toLong()
                                )

                                "boolean" -> editor.putBoolean(
                                    key,
                                    parser.getAttributeValue(null, "value").equals("true")
                                )

                                "float" -> editor.putFloat(
                                    key,
                                    parser.getAttributeValue(null, "value")!!.toFloat()
                                )

                                // The set's strings are read here, so none is taken for a setting.
                                "set" -> {
                                    val values = HashSet<String>()
                                    // nextTag skips whitespace and returns each child's START_TAG;
                                    // nextText reads its text. The loop stops at the set's
                                    // END_TAG, and duplicate strings collapse into one entry.
                                    while (parser.nextTag() == XmlPullParser.START_TAG) values.add(parser.nextText())
                                    editor.putStringSet(key, values)
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
                // Sync is forced off whatever value the backup held.
                editor.putBoolean("PREF_AUTOSYNC_ENABLED", false)
                editor.apply()
            }

            AlertDialog.Builder(activity)
                .setTitle(R.string.restoreSucceeded)
                .setPositiveButton(R.string.confirmButton) { _, _ -> onRestoreConfirmed() }
                .show()
        } catch (e: Exception) {
            Logger.error("Failed to restore settings from backup", e)
            Utils.showMessageById(activity, R.string.restoreFailed)
        }
    }

    private fun onRestoreConfirmed() {
        SyncApp.restart()
    }

    // Writes every byte XOR-encoded
    private class BackupOutputStream(private val fout: OutputStream) : FilterOutputStream(fout) {
        override fun write(b: Int) {
            // For example, '<' (0x3C) is written as 0x9E, and XORing 0x9E again gives back 0x3C,
            // which RestoreInputStream relies on.
            fout.write(b xor 0xa2)
        }
    }

    // Reads every byte XOR-decoded
    private class RestoreInputStream(private val fin: InputStream) : FilterInputStream(fin) {
        override fun read(): Int {
            val b = fin.read()
            // The -1 end-of-stream result is passed through unchanged, so it is never turned into
            // a data byte.
            return if (b < 0) b else b xor 0xa2
        }

        override fun read(b: ByteArray?, off: Int, len: Int): Int {
            if (b == null) {
                return -1
            }
            val rc = fin.read(b, off, len)
            // An rc of -1 gives an empty range; only the bytes actually read, starting at off, are
            // decoded.
            for (i in 0..<rc) {
                b[off + i] = (b[off + i].toInt() xor 0xa2).toByte()
            }
            return rc
        }
    }

    companion object
}
