/*
 * Robolectric tests of the settings screens, driven the way a user drives them. setUp starts
 * SettingsActivity, whose content fragment is the preference page on show. tap and choose click
 * rows and pick entries in list dialogs, and tests then check shared preferences, SyncSettings,
 * started activities and dialogs. A purchase update sent to the billing manager moves the app from
 * the free edition to pro, which changes which upload limits are allowed. Backups go to a file in
 * a temporary folder through a simulated document picker, and the app lock is tested through the
 * lifecycle gate that opens AppLockActivity. tearDown restores the default locale, which a
 * language choice can change.
 */
package com.cylenex.autosync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cylenex.autosync.app.LanguageManager;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.megasync.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import app.ui.AppContextHolder;
import app.ui.BackupSettingsFragment;
import app.ui.ConnectivityChecker;
import app.ui.Navigator;

/**
 * The settings pages, opened from the root list, and what their settings change; backup and
 * restore; the app lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ActivityController<SettingsActivity> controller;

    /**
     * Captured when JUnit builds the instance for each test, before a language choice can change
     * the default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the root list is showing when each test
        // begins.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private PreferenceFragmentCompat page() {
        // Looked up on every call, because opening a page or rebuilding the screen replaces the
        // fragment.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a row of the page shown. */
    private void tap(String key) {
        // findPreference returns null for a key that is not on the page shown, and the click then
        // throws a NullPointerException.
        page().findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a list setting and picks the entry in its dialog, as the user does. */
    private void choose(String key, String entry) {
        ListPreference pref = page().findPreference(key);
        // The index is found by the shown label, so the assertion message names the entry when the
        // label is missing.
        int index = Arrays.asList(pref.getEntries()).indexOf(entry);
        assertTrue(entry, index >= 0);
        tap(key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row view the adapter builds for that index. Idling afterwards lets the choice
        // be saved and the dialog close.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs() {
        return AppContextHolder.INSTANCE.getPreferences();
    }

    private static String latestDialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no message view.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void userInterfacePageSetsThemeLanguageAndLogAge() {
        assertEquals(app.getString(R.string.label_settings), controller.get().getTitle());
        tap("PREF_PAGE_USER_INTERFACE");
        assertTrue(page() instanceof SettingsUserInterfaceFragment);
        assertEquals(app.getString(R.string.pref_title_user_interface), controller.get().getTitle());
        // Android 8+ has notification channels in place of the three switches.
        assertNull(page().findPreference("PREF_NOTIFY_PROGRESS"));

        choose("PREF_SYNC_LOG_MAX_AGE", "1 week");
        // The label "1 week" is saved as the number 7.
        assertEquals(7L, prefs().getLong("PREF_SYNC_LOG_MAX_AGE", 0));
        assertTrue(String.valueOf(page().findPreference("PREF_SYNC_LOG_MAX_AGE").getSummary()).contains("1 week"));
        tap("PREF_TRANSLATE");
        assertEquals(TranslationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Theme and language build the screen again.
        choose("PREF_UI_THEME", "Dark");
        // Dark sets the app-wide night mode to MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(String.valueOf(page().findPreference("PREF_UI_THEME").getSummary()).contains("Dark"));
        choose("PREF_LANGUAGE", "English");
        // The language is saved through LanguageManager as the code "en".
        assertEquals("en", LanguageManager.getSavedLanguage(app));
        assertTrue(String.valueOf(page().findPreference("PREF_LANGUAGE").getSummary()).contains("English"));
    }

    @Test
    public void accountsRowOpensTheAccountList() {
        tap("PREF_PAGE_ACCOUNTS");
        assertEquals(AccountListActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        // Resets the locale that choosing a language may have changed, so later tests keep the
        // default.
        Locale.setDefault(locale);
    }

    @Test
    public void filesAndFoldersPageSetsLimitsAndExcludePatternsWithinTheEdition() throws Exception {
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
        // Gives the app lasting write access to one tree URI, so the SD card list has exactly one
        // entry.
        app.getContentResolver().takePersistableUriPermission(card, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        tap("PREF_PAGE_FILES_AND_FOLDERS");
        assertTrue(page() instanceof SettingsFilesAndFoldersFragment);
        // SD card access: the folders with lasting access; a tap gives one up.
        tap("PREF_SD_CARD_ACCESS");
        Intent sdCard = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SdCardAccessActivity.class.getName(), sdCard.getComponent().getClassName());
        ListView cards = (ListView) ((android.view.ViewGroup) Robolectric.buildActivity(SdCardAccessActivity.class, sdCard)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(card.toString(), cards.getAdapter().getItem(0));
        // Tapping the entry asks for confirmation; the positive button gives the access up.
        cards.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, cards.getAdapter().getCount());
        // The access was given up through the content resolver, so the list is empty and no
        // permission is persisted.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());

        SyncSettings settings = SyncSettings.getInstance();
        choose("PREF_UPLOAD_MAX_FILE_SIZE", "5 MB");
        // 5 MB is stored in bytes: 5 × 1024 × 1024 = 5,242,880.
        assertEquals(5242880L, settings.getUploadSizeLimit());
        assertEquals("5 MB", String.valueOf(page().findPreference("PREF_UPLOAD_MAX_FILE_SIZE").getSummary()));
        // The free edition: no limit and smart change detection are refused.
        choose("PREF_UPLOAD_MAX_FILE_SIZE", "No limit");
        assertEquals(app.getString(R.string.feature_not_available), latestDialogMessage());
        // The refused choice shows the "not available" message and leaves the 5 MB limit as it
        // was.
        assertEquals(5242880L, settings.getUploadSizeLimit());
        tap("PREF_SMART_CHANGE_DETECTION");
        assertFalse(((CheckBoxPreference) page().findPreference("PREF_SMART_CHANGE_DETECTION")).isChecked());
        // The read defaults to true, so false proves that an explicit false was stored.
        assertFalse(prefs().getBoolean("PREF_SMART_CHANGE_DETECTION", true));

        tap("PREF_EXCLUDE_PATTERNS");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ExcludePatternsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ExcludePatternsActivity> patterns = Robolectric.buildActivity(ExcludePatternsActivity.class, intent).setup();
        EditText text = findEditText(patterns.get());
        // Sets a name pattern and a folder path, one per line.
        text.setText("*.tmp\n/sdcard/Private\n");
        // There is no save button: the patterns are saved as the activity goes through pause, stop
        // and destroy.
        patterns.pause().stop().destroy();
        assertTrue(settings.isPathExcluded("/sdcard/Music/a.tmp"));
        assertTrue(settings.isPathExcluded("/sdcard/Private/photo.jpg"));
        // *.tmp matches by file name in any folder, and /sdcard/Private excludes what lies below
        // it. a.mp3 matches neither.
        assertFalse(settings.isPathExcluded("/sdcard/Music/a.mp3"));

        // A pro edition (the billing stand-in's test entry) may pick larger limits, no limit and
        // smart change detection.
        Purchase pro = new Purchase("{\"productIds\":[\"pro\"],\"purchaseState\":1,\"acknowledged\":true}", "");
        // A successful purchase update for the pro product, as the billing library would report
        // it.
        Navigator.companion.getBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(pro));
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Going back and opening the page again rebuilds it for the pro edition.
        tap("PREF_PAGE_FILES_AND_FOLDERS");
        choose("PREF_UPLOAD_MAX_FILE_SIZE", "1 GB");
        // 1 GB is 1024 × 1024 × 1024 = 1,073,741,824 bytes.
        assertEquals(1073741824L, settings.getUploadSizeLimit());
        choose("PREF_UPLOAD_MAX_FILE_SIZE", "No limit");
        // No limit is stored as -1.
        assertEquals(-1L, settings.getUploadSizeLimit());
        tap("PREF_SMART_CHANGE_DETECTION");
        // The read defaults to false, so true proves that the setting was stored as on.
        assertTrue(prefs().getBoolean("PREF_SMART_CHANGE_DETECTION", false));
    }

    private static EditText findEditText(Activity activity) {
        // Looks only at the direct children of the first view inside the content frame.
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        android.view.ViewGroup layout = (android.view.ViewGroup) root.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) return (EditText) layout.getChildAt(i);
        }
        throw new AssertionError("no text field");
    }

    /** Taps a row of the backup page and answers the document picker with the file. */
    private void pick(String key, File file) {
        tap(key);
        // The row starts the document picker for a result; its result is answered with the file's
        // URI as if the user had picked it.
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupThenRestoreRoundTripsTheSettings() throws Exception {
        // The values that go into the backup: a 5 MB limit and the dark theme.
        prefs().edit().putLong("PREF_UPLOAD_MAX_FILE_SIZE", 5242880L).putString("PREF_UI_THEME", "dark").commit();
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        tap("PREF_PAGE_BACKUP");
        assertTrue(page() instanceof BackupSettingsFragment);
        File backup = new File(temp.getRoot(), "settings.backup");
        pick("PREF_BACKUP_SETTINGS", backup);
        // A backup that succeeds shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(backup.length() > 0);
        // The file does not contain the theme key as plain UTF-8 text, yet the restore below
        // brings the theme back.
        assertFalse(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("PREF_UI_THEME"));

        // Changed after the backup, so the restore must bring back the saved values.
        prefs().edit().putLong("PREF_UPLOAD_MAX_FILE_SIZE", 1048576L).putString("PREF_UI_THEME", "light").commit();
        // An unreadable backup: restore fails and the settings stay.
        pick("PREF_RESTORE_SETTINGS", new File(temp.getRoot(), "missing.backup"));
        assertEquals(app.getString(R.string.restoreFailed), latestDialogMessage());
        // The failed restore keeps the 1 MB limit (1,048,576 bytes) set just before it.
        assertEquals(1048576L, SyncSettings.getInstance().getUploadSizeLimit());

        pick("PREF_RESTORE_SETTINGS", backup);
        assertEquals(5242880L, SyncSettings.getInstance().getUploadSizeLimit());
        assertEquals("dark", prefs().getString("PREF_UI_THEME", null));
        // Autosync was on when the backup was made, but after the restore it is off.
        assertFalse(SyncSettings.getInstance().isAutosyncEnabled());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the success dialog restarts the app. It starts a new task with
        // FLAG_ACTIVITY_CLEAR_TASK set and kills the process.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Sets the app lock's PIN in the root list. */
    private void setPin(String code) {
        // The PIN row is on the root list, so this runs before any page is opened.
        tap("PREF_APP_LOCK_PIN");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SyncSettings.getInstance().isAppLockEnabled());
        // Once a PIN is set, ConnectivityChecker reports itself not available until the app is
        // unlocked.
        assertFalse(ConnectivityChecker.INSTANCE.isAvailable());
    }

    /** BaseActivity's gate: a locked app shows the lock screen when an activity comes back. */
    private AppLockActivity lockScreen() {
        // A full stop and restart of the activity makes the lock gate start the lock screen.
        controller.pause().stop().restart().start().resume();
        Intent lock = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // Pause before the lock screen is built and stop after it, in the order the system uses.
        controller.pause();
        AppLockActivity lockScreen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        controller.stop();
        ShadowLooper.idleMainLooper();
        return lockScreen;
    }

    @Test
    public void appLockSetInSettingsLocksTheAppAndOnlyTheRightPinUnlocks() {
        assertTrue(ConnectivityChecker.INSTANCE.isAvailable());
        setPin("4711");
        AppLockActivity lockScreen = lockScreen();
        EditText pin = lockScreen.findViewById(R.id.pinCode);
        pin.setText("1234");
        lockScreen.findViewById(R.id.unlockButton).performClick();
        // A wrong PIN shows the error text and does not finish the lock screen.
        assertEquals(android.view.View.VISIBLE, lockScreen.findViewById(R.id.pinCodeErrorMessage).getVisibility());
        lockScreen.getOnBackPressedDispatcher().onBackPressed();
        // Back does not close the lock screen, so the app cannot be reached without the PIN.
        assertFalse(lockScreen.isFinishing());
        assertFalse(ConnectivityChecker.INSTANCE.isAvailable());

        pin.setText("4711");
        // Typing the right PIN finishes the lock screen without a tap on the button.
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        assertTrue(ConnectivityChecker.INSTANCE.isAvailable());
        controller.restart().start().resume();
        // Once unlocked, the activity comes back without starting the lock screen again.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void appLockWithFingerprintOnOpensWithoutASensorAndTheRightPinUnlocks() {
        setPin("4711");
        // Turns fingerprint unlock on. It needs a PIN set first.
        tap("PREF_APP_LOCK_BIOMETRIC");
        assertTrue(SyncSettings.getInstance().isBiometricUnlockEnabled());
        AppLockActivity lockScreen = lockScreen();
        EditText pin = lockScreen.findViewById(R.id.pinCode);
        // With no sensor present, the PIN field is still shown, so the PIN still unlocks.
        assertTrue(pin.isShown());
        pin.setText("4711");
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
    }
}
