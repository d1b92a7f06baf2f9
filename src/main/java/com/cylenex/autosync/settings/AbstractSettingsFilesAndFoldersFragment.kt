/*
 * Builds the files-and-folders settings screen from XML and adapts it to the device: the SD card
 * entry is shown or removed, exclude patterns open their own activity, and upload size limits
 * depend on whether scoped storage is enabled. Preference references are looked up once in
 * onCreatePreferences, and the change callback and summary updater then reuse them. The
 * shared-preferences listener is active only between onResume and onPause. While it is active,
 * every stored change refreshes the size summaries, and smart change detection is switched back
 * off when scoped storage is disabled.
 */
package com.cylenex.autosync.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.cylenex.autosync.app.AppDialogs
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.SdCardPermissions
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.megasync.R

abstract class AbstractSettingsFilesAndFoldersFragment : SettingsBaseFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both lateinit fields are read in onCreatePreferences and the change callback, so they must
     * be assigned before either runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    protected lateinit var settings: SyncSettings
    protected lateinit var systemInfo: SystemInfo

    /**
     * These are filled by findPreference with !!, so a missing key in the XML throws a
     * NullPointerException when the screen is created.
     */
    private lateinit var smartChangeDetectionPref: CheckBoxPreference
    private lateinit var uploadMaxFileSizePref: ListPreference
    private lateinit var downloadMaxFileSizePref: ListPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_files_and_folders)

        val screen = preferenceScreen

        // Store references to preferences
        smartChangeDetectionPref = screen.findPreference("PREF_SMART_CHANGE_DETECTION")!!
        uploadMaxFileSizePref = screen.findPreference("PREF_UPLOAD_MAX_FILE_SIZE")!!
        downloadMaxFileSizePref = screen.findPreference("PREF_DOWNLOAD_MAX_FILE_SIZE")!!

        // Setup SD Card Access preference - show only if on API 21+ and there are persisted URIs
        val sdCardAccessPref = screen.findPreference<Preference>("PREF_SD_CARD_ACCESS")!!
        // The SD card entry stays only on Lollipop or newer with at least one persisted URI;
        // otherwise it is removed from the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissions.getPersistedUris().isNotEmpty()) {
            sdCardAccessPref.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val intent = Intent(requireContext(), SdCardAccessActivity::class.java)
                    startActivity(intent)
                    true
                }
        } else {
            screen.removePreference(sdCardAccessPref)
        }

        // Setup Exclude Patterns preference to launch activity
        val excludePatternsPref = screen.findPreference<Preference>("PREF_EXCLUDE_PATTERNS")!!
        excludePatternsPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val intent = Intent(requireContext(), ExcludePatternsActivity::class.java)
                startActivity(intent)
                true
            }

        // With scoped storage the XML size lists are replaced; without it the lists stay, but
        // choosing the unlimited value is vetoed.
        if (systemInfo.isScopedStorageEnabled()) {
            uploadMaxFileSizePref.setEntries(R.array.displayUploadFileSizes)
            uploadMaxFileSizePref.setEntryValues(R.array.uploadFileSizes)
        } else {
            // Returning false rejects the change, so the stored value and the shown entry stay as
            // they were.
            uploadMaxFileSizePref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    // The unlimited size (-1) is not allowed here
                    if (newValue == "-1") {
                        AppDialogs.instance.showFeatureNotAvailable(requireContext())
                        false
                    } else {
                        true
                    }
                }
        }

        // Set initial summaries
        updateFileSizeSummaries()
    }

    /**
     * Unregistering before super.onPause stops callbacks for changes made while the screen is
     * paused.
     */
    override fun onPause() {
        sharedPrefs().unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        sharedPrefs().registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Unchecking the box persists false, which fires this method again; on that pass isChecked is
     * false, so the branch does nothing and the revert does not loop.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        updateFileSizeSummaries()
        when (key) {
            "PREF_SMART_CHANGE_DETECTION" -> if (smartChangeDetectionPref.isChecked) {
                if (!systemInfo.isScopedStorageEnabled()) {
                    // Not allowed here: revert the choice (the checkbox shows its summaryOff again)
                    smartChangeDetectionPref.isChecked = false
                    settings.setSmartChangeDetection(false)
                }
            }
        }
    }

    /**
     * Update summaries to show the current value
     */
    private fun updateFileSizeSummaries() {
        // entry is the label for the current value, or null if the value is not in entryValues,
        // which leaves the summary empty.
        uploadMaxFileSizePref.summary = uploadMaxFileSizePref.entry
        downloadMaxFileSizePref.summary = downloadMaxFileSizePref.entry
    }
}
