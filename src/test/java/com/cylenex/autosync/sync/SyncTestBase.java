package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.mega.MegaAccount;

/**
 * A folder pair of a temp folder (local) and the folder /R of a signed-in cloud user (remote),
 * synced the way the app does it: a saved, enabled pair and SyncService on its worker thread.
 */
public abstract class SyncTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SyncState state = SyncState.Companion.getInstance();
    protected TestCloud cloud;
    protected File root, local, remote, trash;
    protected FolderPair pair;

    @Before
    public void setUpPair() throws Exception {
        root = Files.createTempDirectory("sync").toFile();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20); // 4 GiB free
        cloud = new TestCloud();
        File drive = cloud.addUser("ann@example.com", "pw", null, 0);
        trash = new File(drive.getParentFile(), "trash");
        local = new File(root, "local");
        remote = new File(drive, "R");
        local.mkdirs();
        remote.mkdirs();
        // The signature check of SyncAnalysis would drop the pairs under Robolectric.
        SyncSettings.getInstance().setLastRemoteCheck(System.currentTimeMillis());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Saving a pair checks the monitoring service, which binds it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitoringService.class), new MonitoringService.ServiceBinder());
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");
        pair = new FolderPair(MegaAccount.login("ann@example.com", "pw"));
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/R");
        pair.setEnabled(true);
    }

    protected void save(SyncMethod method) {
        pair.setSyncMethod(method);
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
    }

    /** A sync that ends done (status 0). */
    protected void sync(SyncMode mode, Long... pairIds) throws Exception {
        run(mode, pairIds);
        assertEquals("status", 0, state.getStatus());
    }

    /** Starts a sync as the app does (of the listed pairs, if any) and waits until it ends. */
    protected void run(SyncMode mode, Long... pairIds) throws Exception {
        shadowOf(app).clearStartedServices();
        if (pairIds.length == 0) {
            SyncService.startSync(mode);
        } else {
            SyncService.startSyncForFolderPairs(mode, pairIds);
        }
        runStartedSync();
    }

    /** Runs the sync whose service the app has just asked to start, and waits until it ends. */
    protected void runStartedSync() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        serve(intent);
    }

    /** Runs the sync the intent starts, as the system starts SyncService, until it ends. */
    public static void serve(Intent intent) throws Exception {
        SyncState state = SyncState.Companion.getInstance();
        state.setCompleted(false);
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SyncService")).findFirst().orElse(new Thread()); // else ended already
        for (int i = 0; i < 3000 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("the sync ended", state.isCompleted() && !worker.isAlive());
    }

    /** The media store that deleted local files are taken out of (Robolectric has none); an empty provider. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    protected static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    protected static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    /** The files and folders ("name/") below dir, hidden ones left out, sorted. */
    protected static String names(File dir) {
        List<String> names = new ArrayList<>();
        list(dir, "", names);
        Collections.sort(names);
        return String.join(" ", names);
    }

    private static void list(File dir, String prefix, List<String> names) {
        String[] children = dir.list();
        for (String name : children == null ? new String[0] : children) {
            File child = new File(dir, name);
            if (name.startsWith(".")) continue;
            names.add(prefix + name + (child.isDirectory() ? "/" : ""));
            if (child.isDirectory()) list(child, prefix + name + "/", names);
        }
    }

    /** The messages of the logged sync events of this type. */
    protected static List<String> events(int type) {
        List<String> messages = new ArrayList<>();
        try (Cursor c = SyncEventDb.getInstance().getOpenHelper().getReadableDatabase()
                .query("SELECT message FROM SyncEvent WHERE type = ?", new Object[] {type})) {
            while (c.moveToNext()) messages.add(String.valueOf(c.getString(0)));
        }
        return messages;
    }
}
