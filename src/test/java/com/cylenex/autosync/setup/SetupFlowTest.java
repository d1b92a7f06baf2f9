/*
 * Drives the first-start setup under Robolectric: the main screen's redirect, the account step,
 * the login screen, the folder pair choices and the storage permission step, then back to the main
 * screen. Each test builds fresh activities against a TestCloud in which setUp adds the user ann
 * and denies all-files storage access, so the storage step is reached. Helpers idle the main
 * looper before reading the current step fragment or after a click. await polls a condition while
 * background work such as a login runs. Activities that a screen starts are not launched on their
 * own; the tests take their intents from the shadow's started-activity queue and build them by
 * hand.
 */
package com.cylenex.autosync.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.folderpair.FolderPairEditActivity;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.mega.MegaLoginActivity;
import com.cylenex.megasync.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.ui.RemoteAccount;

/**
 * The first start: setup screen, the cloud's login screen, the folder pair choices, the storage
 * step, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    private Application app;
    private TestCloud cloud;
    /**
     * Folder that addUser returns for ann; the test pair step is checked to create its folder
     * inside it.
     */
    private File drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the emulated device an external storage directory named sdcard.
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = new TestCloud();
        drive = cloud.addUser("ann@example.com", "secret", null, 0);
        // Starts with all-files access not granted, so the storage permission step is shown; the
        // full-flow test later switches it to allowed.
        setStorageAccess(AppOpsManager.MODE_IGNORED);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's own uid and package, as the user's
     * choice on the system's all-files access screen would.
     */
    private void setStorageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Polls up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 seconds in all,
     * so callbacks posted by background work get to run; a final idle and assert fail the test if
     * done is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so pending fragment transactions are committed, then returns the fragment in
     * setup_content, which is the current setup step.
     */
    private static Fragment step(SetupActivity setup) {
        ShadowLooper.idleMainLooper();
        return setup.getSupportFragmentManager().findFragmentById(R.id.setup_content);
    }

    /**
     * Idles after the click so any step change it triggers is applied before the caller checks
     * step(); requireView throws if the step has no view.
     */
    private static void click(SetupActivity setup, int id) {
        step(setup).requireView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The login screen as the setup screen opens it, over the setup screen. */
    private static MegaLoginActivity login(Intent intent, String email, String password) {
        // setup() runs create, start and resume, so the email and password fields exist before
        // they are filled in.
        MegaLoginActivity login = Robolectric.buildActivity(MegaLoginActivity.class, intent).setup().get();
        shadowOf(login).setIsTaskRoot(false);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The login answer arrives later, so callers await isFinishing or a message rather than
        // checking right after the click.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private static String loginMessage(MegaLoginActivity login) {
        TextView message = login.findViewById(R.id.login_message);
        // A hidden message reads as an empty string, so a poll for a non-empty message does not
        // pick up stale hidden text.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    @Test
    public void firstStartOpensSetupWhoseConnectStepOpensTheLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With setup still needed, the main screen finishes itself at once and starts
        // SetupActivity instead.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        // With no signed-in account, the first step is AccountSetup.
        assertTrue(step(setup) instanceof AccountSetup);
        click(setup, R.id.setup_connect_account_button);
        assertEquals(MegaLoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndTestPairLeadThroughSetupToTheMainScreen() throws Exception {
        // The controller is kept so the test can pause and resume the activity after the storage
        // grant.
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        click(setup, R.id.setup_connect_account_button);
        // These credentials match the user added in setUp.
        MegaLoginActivity login = login(shadowOf(setup).getNextStartedActivity(), "ann@example.com", "secret");
        await(login::isFinishing);
        assertNotNull(RemoteAccount.getDefault());
        // After the login finishes, setup has moved on to the folder pair step.
        assertTrue(step(setup) instanceof FolderPairSetup);
        assertTrue(((TextView) step(setup).requireView().findViewById(R.id.setup_account_connected_message))
                .getText().toString().contains("ann"));

        click(setup, R.id.setup_folder_pair_button);
        assertTrue(step(setup) instanceof FolderPairOptions);
        // The test pair creates a folder in the cloud drive and saves one pair; Next stays
        // disabled until that is done, hence the await.
        click(setup, R.id.setup_test_pair_button);
        View next = step(setup).requireView().findViewById(R.id.setup_next_button);
        await(next::isEnabled);
        String folder = app.getString(R.string.setup_test_folder_name);
        assertTrue(new File(drive, folder).isDirectory());
        assertEquals(1, FolderPair.Companion.getAll().size());
        // The remote folder is the test folder name directly under the drive root.
        assertEquals("/" + folder, FolderPair.Companion.getAll().get(0).getRemoteFolder());

        next.performClick();
        assertTrue(step(setup) instanceof StoragePermissionSetup);
        click(setup, R.id.setup_storage_permission_button);
        // The permission button opens a dialog whose positive button sends the user to the
        // system's all-files access screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                shadowOf(setup).getNextStartedActivity().getAction());
        // Access granted in the system screen; back on the setup screen it is done.
        setStorageAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming is the return from the system screen; on resume setup finds access
        // allowed and completes.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        assertFalse(SyncSettings.getInstance().isSetupNeeded());
        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With the setup-needed flag cleared, a main screen built from the next intent stays open
        // instead of redirecting.
        Activity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(shown.isFinishing());
    }

    @Test
    public void ownPairAndSkipLeadToTheStorageStep() throws Exception {
        // A signed-in account makes setup start at the folder pair step, skipping the account
        // step.
        cloud.signedIn("bob@example.com");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertTrue(step(setup) instanceof FolderPairSetup);
        click(setup, R.id.setup_folder_pair_button);
        click(setup, R.id.setup_own_pair_button);
        // The own-pair button starts the pair editor for a result.
        ShadowActivity.IntentForResult edit = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(FolderPairEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        FolderPair pair = new FolderPair(RemoteAccount.getDefault());
        pair.setLocalFolder("/sdcard/Own");
        pair.setRemoteFolder("/Own");
        // The editor's reply is delivered against its request intent and carries the pair as JSON
        // under folderPair; setup saves it and moves to the storage step.
        shadowOf(setup).receiveResult(edit.intent, 101, new Intent().putExtra("folderPair", pair.toJson()));
        assertTrue(step(setup) instanceof StoragePermissionSetup);
        assertEquals("/Own", FolderPair.Companion.getAll().get(0).getRemoteFolder());

        // A second setup screen with the same stored account; skipping saves no pair, so the own
        // pair stays the only one.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        click(again, R.id.setup_folder_pair_button);
        click(again, R.id.setup_skip_pair_button);
        assertTrue(step(again) instanceof StoragePermissionSetup);
        assertEquals(1, FolderPair.Companion.getAll().size());
    }

    @Test
    public void wrongPasswordShowsTheCloudsErrorAndSecondFactorIsAsked() throws Exception {
        // carl's login needs the second-factor code 123456.
        cloud.addUser("carl@example.com", "pw", "123456", 0);
        // A null intent builds the login on its own, without setup behind it.
        MegaLoginActivity wrong = login(null, "ann@example.com", "nope");
        await(() -> !loginMessage(wrong).isEmpty());
        // The error text is shown as the cloud gives it, unlike the code prompt below, which comes
        // from app resources.
        assertEquals("Wrong e-mail or password", loginMessage(wrong));
        assertFalse(wrong.isFinishing());
        // A failed login adds no account.
        assertTrue(RemoteAccount.getAccounts().isEmpty());

        MegaLoginActivity login = login(null, "carl@example.com", "pw");
        EditText code = login.findViewById(R.id.login_code);
        // The code field appears only once the cloud asks for a second factor.
        await(() -> code.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.login_code_required), loginMessage(login));
        code.setText("000000");
        login.findViewById(R.id.login_button).performClick();
        // A wrong code keeps the login open with the cloud's error; the right code then finishes
        // it.
        await(() -> loginMessage(login).equals("Wrong second factor code"));
        code.setText("123456");
        login.findViewById(R.id.login_button).performClick();
        await(login::isFinishing);
        assertEquals("carl@example.com", RemoteAccount.getDefault().getUserEmail());
    }
}
