/*
 * Drives the synced-folders tab of the main screen and the screens it opens under Robolectric. The
 * tests click and touch real views and check the stored folder pairs, the started services and the
 * visible rows. Each test seeds pairs with pair and store, opens the main screen with openList,
 * and follows every started screen with child, which builds the child from the exact intent its
 * parent started. giveBack then delivers the child's result to the parent. Every controller is
 * kept in controllers so closeScreens can destroy them child first. idle advances the main looper,
 * and waitIdle polls a chooser's progress view while its listing runs off the main thread.
 */
package com.cylenex.autosync.folderpair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.WifiSelectorActivity;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.mega.MegaAccount;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.Navigator;

/**
 * The synced-folders tab of the main screen, the folder pair editor, the folder choosers and the
 * Wi-Fi selector, driven through their views. A screen started for a result is built from the
 * intent its caller started, and its result is handed back as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FolderPairScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by openList or child. openList inserts at index 0, so the main screen
     * stays first, and children are appended in start order. Tests reach the newest screen at the
     * last index, and closeScreens relies on this order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MegaAccount account;
    private File camera;
    private File music;
    /**
     * The main screen under test. A test that recreates it reassigns this field so that later
     * lookups and giveBack reach the live instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestCloud cloud = new TestCloud();
        account = cloud.signedIn("ann@example.com");
        // The two remote folders are made in the account's drive directory in the test cloud's
        // store, giving the remote chooser rows to list. The tests expect them in the order Docs,
        // Photos.
        File drive = new File(cloud.store, "ann@example.com/drive");
        new File(drive, "Photos").mkdirs();
        new File(drive, "Docs").mkdirs();
        // An external storage directory and the all-files permission let the local chooser browse
        // shared storage, starting from its root.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Binds to the monitoring service are answered with this binder, so screens that bind it
        // during these tests get a binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitoringService.class), new MonitoringService.ServiceBinder());
        // Camera and Music are real folders under external storage and serve as the local sides of
        // the pairs.
        camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        camera.mkdirs();
        music.mkdirs();
        SyncSettings.getInstance().setSetupNeeded(false);
        // A sync has run before, so the main screen starts none when it opens.
        SyncState.Companion.getInstance().setStartTime(1);
        SyncState.Companion.getInstance().setEndTime(2);
    }

    @After
    public void closeScreens() {
        // Iterates backwards, so child screens are paused, stopped and destroyed before the main
        // screen at index 0.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void addsPairThroughEditorAndBothChoosers() throws Exception {
        openList();
        click(footer().findViewById(R.id.addFolderPairButton));
        FolderPairEditActivity editor = child(main, FolderPairEditActivity.class);
        EditText localField = editor.findViewById(R.id.localFolder);
        EditText remoteField = editor.findViewById(R.id.remoteFolder);
        // Saving an empty editor must keep it open and flag both folder fields as required.
        clickText(editor, R.string.saveFolderPair);
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.requiredField), localField.getError());
        assertEquals(app.getString(R.string.requiredField), remoteField.getError());

        // The local field starts the local chooser for a result. Its rows are clicked as a user
        // would, from the storage list into Camera.
        click(localField);
        LocalDirChooser local = child(editor, LocalDirChooser.class);
        clickRow(local, app.getString(R.string.internal_storage));
        clickRow(local, "Camera");
        click(local.findViewById(R.id.selectButton));
        giveBack(editor, local);

        // The remote chooser lists the cloud's folders and offers the local folder's name for a new one.
        click(remoteField);
        RemoteDirChooser remote = child(editor, RemoteDirChooser.class);
        // Docs comes before Photos, so the listing is expected in name order.
        assertEquals(Arrays.asList("Docs", "Photos"), rowNames(remote));
        click(remote.findViewById(R.id.newFolderButton));
        // Accepting the new-folder dialog as offered creates a remote folder named after the local
        // Camera folder, which is why the saved remote path is /Camera.
        answer(DialogInterface.BUTTON_POSITIVE);
        // Folder creation runs off the main thread, so the chooser is awaited before Select is
        // pressed.
        waitIdle(remote);
        click(remote.findViewById(R.id.selectButton));
        giveBack(editor, remote);
        // Once both choosers have returned a folder, the required-field errors are cleared.
        assertNull(localField.getError());
        assertNull(remoteField.getError());

        ((EditText) editor.findViewById(R.id.name)).setText("Cam");
        clickText(editor, R.string.saveFolderPair);
        // Save finishes the editor, and its result reaching the main screen is what stores the
        // pair.
        giveBack(main, editor);

        FolderPair saved = FolderPair.Companion.getAll().get(0);
        assertEquals(Arrays.asList(camera.getPath(), "/Camera", account.getAccountId(), "Cam"),
                Arrays.asList(saved.getLocalFolder(), saved.getRemoteFolder(), saved.getRemoteAccountId(), saved.getName()));
        // The list's first pair sits at adapter position 1, because position 0 is an extra row
        // ahead of the pairs.
        assertEquals(1, rowCount());
        assertEquals("Cam", ((TextView) row(1).findViewById(R.id.folderPairName)).getText().toString());
    }

    @Test
    public void freeEditionKeepsOnePair() throws Exception {
        // With one stored pair and no purchase, the footer shows a limit message instead of the
        // add button, and the floating add button is hidden.
        store(pair(camera, "/Photos"));
        openList();
        assertEquals(View.GONE, footer().findViewById(R.id.addFolderPairButton).getVisibility());
        assertEquals(View.VISIBLE, footer().findViewById(R.id.limitMessage).getVisibility());
        assertFalse(main.findViewById(R.id.add_sync_pair_button).isShown());
        // Even the add event posted on the bus must start no editor while the limit holds.
        EventBus.getDefault().post(new FolderPairsFragment.AddFolderPairEvent());
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editChangesMethodAndName() throws Exception {
        FolderPair stored = store(pair(camera, "/Photos"));
        openList();
        // Row positions count the leading extra row, so 1 is the first stored pair.
        FolderPairEditActivity editor = edit(1);
        ((Spinner) editor.findViewById(R.id.syncMethod)).setSelection(SyncMethod.Companion.toPosition(SyncMethod.UPLOAD_ONLY, true));
        ((EditText) editor.findViewById(R.id.name)).setText("Backup");
        clickText(editor, R.string.saveFolderPair);
        giveBack(main, editor);

        FolderPair saved = FolderPair.Companion.getAll().get(0);
        // The id is unchanged: the edit replaced the stored pair rather than adding a second one.
        assertEquals(stored.getId(), saved.getId());
        assertEquals(SyncMethod.UPLOAD_ONLY, saved.getSyncMethod());
        assertEquals("Backup", saved.getName());
        assertEquals("Backup", ((TextView) row(1).findViewById(R.id.folderPairName)).getText().toString());
    }

    @Test
    public void deletesFromItemMenuAndFromEditor() throws Exception {
        FolderPair kept = pair(music, "/Docs");
        store(pair(camera, "/Photos"), kept);
        openList();
        // Deleting the first pair through its row menu leaves the kept pair, which moves up to
        // position 1. The editor opened next therefore edits the kept pair, and its remove action
        // empties the list.
        itemMenu(1, R.string.delete_folder_pair);
        assertEquals(Arrays.asList(kept.getId()), ids());
        assertEquals(1, rowCount());

        FolderPairEditActivity editor = edit(1);
        shadowOf(editor).clickMenuItem(R.id.removeFolderPair);
        giveBack(main, editor);
        assertTrue(ids().isEmpty());
        assertEquals(0, rowCount());
    }

    @Test
    public void dragHighlightsAndMovesPairAndStoresOrder() throws Exception {
        FolderPair first = pair(camera, "/Photos");
        FolderPair second = pair(music, "/Docs");
        store(first, second);
        openList();
        RecyclerView list = recycler();
        View moved = row(2);
        // The touch point is the centre of the second row, in RecyclerView coordinates, because
        // the events are dispatched to the list itself.
        float x = moved.getLeft() + moved.getWidth() / 2f;
        float y = moved.getTop() + moved.getHeight() / 2f;
        // Every event shares this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for the long-press timeout plus 100 ms starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The first move hands the gesture to the drag; the second one passes the row above.
        float above = y - moved.getHeight() * 1.2f;
        touch(list, down, MotionEvent.ACTION_MOVE, x, y - moved.getHeight() * 0.6f);
        // While it is dragged, the row stands out from the others.
        int dragged = ((ColorDrawable) moved.getBackground()).getColor();
        // Zero would be a transparent colour, so the dragged row must carry a real background that
        // also differs from row 1's.
        assertNotEquals(0, dragged);
        assertNotEquals(((ColorDrawable) row(1).getBackground()).getColor(), dragged);
        // Moving 1.2 row heights up from the centre puts the touch 0.2 heights above the first
        // row's centre, so the rows swap. Releasing there ends the drag.
        touch(list, down, MotionEvent.ACTION_MOVE, x, above);
        touch(list, down, MotionEvent.ACTION_UP, x, above);
        // The stored order follows the new list: second now precedes first.
        assertEquals(Arrays.asList(second.getId(), first.getId()), ids());
    }

    @Test
    public void switchesAreStored() throws Exception {
        store(pair(camera, "/Photos"));
        openList();
        CompoundButton enabled = row(1).findViewById(R.id.enabledSwitch);
        assertTrue(enabled.isChecked());
        // The row switch writes the pair's enabled flag to storage directly, with no save step in
        // between.
        click(enabled);
        assertFalse(FolderPair.Companion.getAll().get(0).isEnabled());
        click(row(1).findViewById(R.id.enabledSwitch));
        assertTrue(FolderPair.Companion.getAll().get(0).isEnabled());

        // Row 0, the extra row before the pairs, holds the global autosync switch, which sets
        // SyncConditions rather than any pair.
        click(row(0).findViewById(R.id.autosyncSwitch));
        assertTrue(SyncConditions.INSTANCE.isAutosyncEnabled());
    }

    @Test
    public void syncThisPairStartsServiceForItsIdUnlessSyncRuns() throws Exception {
        FolderPair stored = store(pair(camera, "/Photos"));
        openList();
        // Services started while the main screen opened are cleared, so only starts caused by the
        // menu are counted.
        shadowOf(app).clearStartedServices();
        SyncState.Companion.getInstance().setRunning(true);
        // While a sync runs, this menu item only shows a toast and starts nothing.
        itemMenu(1, R.string.sync_folder_pair);
        assertEquals(app.getString(R.string.sync_in_progress), ShadowToast.getTextOfLatestToast());
        assertTrue(syncStarts().isEmpty());

        SyncState.Companion.getInstance().setRunning(false);
        itemMenu(1, R.string.sync_folder_pair);
        // Otherwise a confirmation dialog comes first. Accepting it starts the sync service with
        // the pair's id in the folderPairIds extra.
        answer(DialogInterface.BUTTON_POSITIVE);
        List<Intent> starts = syncStarts();
        assertEquals(1, starts.size());
        assertArrayEquals(new long[]{stored.getId()}, starts.get(0).getLongArrayExtra("folderPairIds"));
    }

    @Test
    public void wifiSelectionGoesIntoAllowlist() throws Exception {
        // An acknowledged purchase of the ultimate product is registered before the main screen
        // opens. The Wi-Fi allowlist option is exercised under it.
        buy("ultimate");
        store(pair(camera, "/Photos"));
        openList();
        FolderPairEditActivity editor = edit(1);
        // The default-options switch is clicked before the Wi-Fi option, and the Wi-Fi option then
        // starts the selector.
        click(editor.findViewById(R.id.useDefaultSyncOptions));
        click(editor.findViewById(R.id.autosyncOnlySelectedWifis));
        // Without the location permission the selector asks for it before it scans.
        WifiSelectorActivity selector = child(editor, WifiSelectorActivity.class);
        // Accepting the dialog must lead to a fine-location permission request, which the shadow
        // records instead of showing.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(selector).getLastRequestedPermission().requestedPermissions[0]);
        clickText(selector, R.string.addWifi);
        // The network is added by typing its name in the add dialog. selectWifis then returns the
        // choice to the editor, which shows it in the summary and stores it as the allowlist on
        // save.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wifiName)).setText("HomeNet");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickText(selector, R.string.selectWifis);
        giveBack(editor, selector);
        assertTrue(((TextView) editor.findViewById(R.id.autosyncSelectedWifis)).getText().toString().contains("HomeNet"));
        clickText(editor, R.string.saveFolderPair);
        giveBack(main, editor);
        assertArrayEquals(new String[]{"HomeNet"}, FolderPair.Companion.getAll().get(0).getAutosyncWifiAllowlist());
    }

    @Test
    public void editResultAfterMainScreenWasRebuiltReplacesThePair() throws Exception {
        FolderPair stored = store(pair(camera, "/Photos"));
        openList();
        FolderPairEditActivity editor = edit(1);
        // Recreating the main screen while the editor is open leaves the editor's result to be
        // delivered to the new instance, so main is reassigned before giveBack.
        main = (MainActivity) controllers.get(0).recreate().get();
        idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Renamed");
        clickText(editor, R.string.saveFolderPair);
        giveBack(main, editor);
        // There is still a single pair with the original id, so the result replaced the pair
        // instead of adding a copy.
        assertEquals(Arrays.asList(stored.getId()), ids());
        assertEquals("Renamed", FolderPair.Companion.getAll().get(0).getName());
    }

    @Test
    public void saveRefusesDuplicatePair() throws Exception {
        // Both pairs share the remote /Photos. Giving the second pair (Music) the local folder
        // Camera would duplicate the first pair.
        store(pair(camera, "/Photos"), pair(music, "/Photos"));
        openList();
        FolderPairEditActivity editor = edit(2);
        click(editor.findViewById(R.id.localFolder));
        LocalDirChooser local = child(editor, LocalDirChooser.class);
        // The chooser opens inside Music, so the .. row climbs to the storage root, where Camera
        // is listed.
        clickRow(local, "..");
        clickRow(local, "Camera");
        click(local.findViewById(R.id.selectButton));
        giveBack(editor, local);
        // The duplicate is flagged as soon as the folder returns, and Save then keeps the editor
        // open.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.folderPairAlreadyConfiguredError).getVisibility());
        clickText(editor, R.string.saveFolderPair);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void choosersTellOfMissingFolders() throws Exception {
        // The folder Gone is never created and /Lost is not in the cloud, so both choosers start
        // on a folder that does not exist.
        store(pair(new File(camera, "Gone"), "/Lost"));
        openList();
        FolderPairEditActivity editor = edit(1);
        String notFound = app.getString(R.string.folder_not_found);

        click(editor.findViewById(R.id.localFolder));
        LocalDirChooser local = child(editor, LocalDirChooser.class);
        assertEquals(notFound, ((TextView) local.findViewById(R.id.message)).getText().toString());
        // The local chooser still allows selecting even though the stored folder is missing.
        assertTrue(local.findViewById(R.id.selectButton).isEnabled());

        click(editor.findViewById(R.id.remoteFolder));
        RemoteDirChooser remote = child(editor, RemoteDirChooser.class);
        assertEquals(notFound, ((TextView) remote.findViewById(R.id.message)).getText().toString());
        // The remote chooser falls back to listing the cloud's top folders.
        assertEquals(Arrays.asList("Docs", "Photos"), rowNames(remote));
    }

    @Test
    public void backWithUnsavedEditsAsksFirst() throws Exception {
        store(pair(camera, "/Photos"));
        openList();
        FolderPairEditActivity editor = edit(1);
        // Without changes, Back finishes the editor at once.
        editor.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(editor.isFinishing());

        editor = edit(1);
        ((EditText) editor.findViewById(R.id.name)).setText("Changed");
        editor.getOnBackPressedDispatcher().onBackPressed();
        // The idle lets Back's handling show its dialog before the editor's state is checked.
        idle();
        assertFalse(editor.isFinishing());
        // The negative button discards the edits, so the editor finishes with a cancelled result.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void backAfterRotationAsksOnlyWithUnsavedEdits() throws Exception {
        store(pair(camera, "/Photos"));
        openList();
        edit(1);
        // The editor is the last controller, because edit appends it through child.
        ActivityController<?> screen = controllers.get(controllers.size() - 1);
        // The rebuilt editor comes from saved state, and an unchanged editor must still not ask
        // before leaving.
        FolderPairEditActivity editor = (FolderPairEditActivity) screen.recreate().get();
        editor.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(editor.isFinishing());

        edit(1);
        screen = controllers.get(controllers.size() - 1);
        ((EditText) screen.get().findViewById(R.id.name)).setText("Changed");
        editor = (FolderPairEditActivity) screen.recreate().get();
        idle();
        editor.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(editor.isFinishing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void lockedAppShowsUnlockPanelInsteadOfList() throws Exception {
        // A PIN stored in the default shared preferences file puts the app in locked mode before
        // the main screen opens.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("PREF_APP_LOCK_PIN", "1234").commit();
        store(pair(camera, "/Photos"));
        openList();
        // While locked, the list is invisible rather than gone.
        assertEquals(View.INVISIBLE, recycler().getVisibility());
        // Drains every activity the main screen started while opening, so the next start read is
        // the one the unlock button causes.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the lock screen the main screen opened itself
        }
        clickText(main, R.string.unlock);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen opened from the button is marked cancelable.
        assertTrue(lock.getBooleanExtra("cancelable", false));
    }

    // ---- the screens

    private void openList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Index 0 keeps the main screen first for closeScreens and for tests that recreate it
        // through controllers.get(0).
        controllers.add(0, controller);
        main = controller.setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
    }

    private RecyclerView recycler() {
        // The tab's fragment is created by the pager, so it is found among the fragments the main
        // screen holds.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderPairsFragment) {
                return f.requireView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no synced folders tab");
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the
        // assertion names that position. The h1200dp qualifier leaves height for the rows used
        // here.
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private int rowCount() {
        // The adapter has one extra row before the pairs and one after them. For example, two
        // pairs give 4 items and a count of 2.
        return recycler().getAdapter().getItemCount() - 2;
    }

    private View footer() {
        // The footer is the last adapter position: with 1 pair, rowCount is 1 and the footer sits
        // at 2.
        return row(rowCount() + 1);
    }

    private FolderPairEditActivity edit(int position) throws InterruptedException {
        // Clicking a row's item layout starts the editor for a result, and the editor is built
        // from that intent.
        click(row(position).findViewById(R.id.itemLayout));
        return child(main, FolderPairEditActivity.class);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Picks an entry of a row's item menu. */
    private void itemMenu(int position, int title) {
        click(row(position).findViewById(R.id.menuButton));
        // The menu is a popup window. Its ListView is found inside the content view, and the item
        // whose text equals the title string is clicked by its position.
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class, null);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    /** The screen that from asked for, built from the intent it started. */
    private <T extends Activity> T child(Activity from, Class<T> type) throws InterruptedException {
        // Each call takes the next start that has not yet been read, so a test must consume starts
        // in the order they happened. The class check fails if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building the screen from that very intent keeps its extras, and lets giveBack match the
        // result to the original request.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        T activity = controller.setup().get();
        // Choosers list folders off the main thread, so setup waits until the progress view is
        // gone.
        waitIdle(activity);
        return activity;
    }

    /** The finished child's result handed back to from. */
    private static void giveBack(Activity from, Activity child) {
        // A result exists only once the child has finished. receiveResult matches it to the
        // parent's request through the child's intent, which is why child builds from the started
        // intent.
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void clickRow(Activity chooser, String name) throws InterruptedException {
        List<String> names = rowNames(chooser);
        assertTrue(name + " in " + names, names.contains(name));
        ((ListView) chooser.findViewById(R.id.dirList)).performItemClick(null, names.indexOf(name), 0);
        waitIdle(chooser);
    }

    private static List<String> rowNames(Activity chooser) {
        ListView list = chooser.findViewById(R.id.dirList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so names are read even for rows that
            // are off screen.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dirName)).getText().toString());
        }
        return names;
    }

    /** Lets a chooser's listing off the main thread finish (bounded). */
    private static void waitIdle(Activity activity) throws InterruptedException {
        // The progress view is looked up once, before the wait. A screen without one returns after
        // the first idle.
        View progress = activity.findViewById(R.id.progress);
        // Allows up to 1000 rounds of an idle plus a 10 ms sleep, about 10 s of wall time and 100
        // s of looper time, before failing.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (progress == null || progress.getVisibility() != View.VISIBLE) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("still loading");
    }

    private static void clickText(Activity activity, int text) {
        // Searches the whole decor view, so buttons outside the content area are found too. The
        // button text must match exactly.
        Button button = find(activity.getWindow().getDecorView(), Button.class, activity.getString(text));
        assertNotNull(activity.getString(text), button);
        click(button);
    }

    /** The first view of the type (with the text, if one is given) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The cast to TextView holds because text is only given together with Button, a TextView
        // subclass. The search is depth-first, and the first match in child order wins.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // The loop condition also checks for a ViewGroup, so leaf views never enter the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // x and y are relative to the view the events are dispatched to. The event time is now,
        // while the shared down time ties the events into one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because obtain takes it from a shared pool.
        event.recycle();
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- the data

    private FolderPair pair(File local, String remote) {
        // Pairs start enabled and belong to the signed-in account. Their name and sync method keep
        // the FolderPair defaults.
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder(remote);
        pair.setEnabled(true);
        return pair;
    }

    private static FolderPair store(FolderPair... pairs) {
        // All the given pairs are saved in one call, and the first is returned. Calling with no
        // pairs would fail on pairs[0].
        FolderPair.Companion.save(Arrays.asList(pairs));
        return pairs[0];
    }

    private static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // Ids come in the order getAll returns, which the drag test checks against the list order.
        for (FolderPair pair : FolderPair.Companion.getAll()) {
            ids.add(pair.getId());
        }
        return ids;
    }

    private List<Intent> syncStarts() {
        List<Intent> starts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // The match is on the class name's suffix, so the sync service is found whatever its
            // package.
            if (intent.getComponent().getClassName().endsWith(".SyncService")) {
                starts.add(intent);
            }
        }
        return starts;
    }

    /** A purchase handed to the billing side through the stand-in's test entry. */
    private static void buy(String product) throws Exception {
        // The purchase goes to the billing manager held by Navigator, as an update from the store
        // would. Response code 0 is the billing library's OK code.
        Purchase purchase = new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"acknowledged\":true}", "");
        Navigator.companion.getBillingManager().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Arrays.asList(purchase));
    }
}
