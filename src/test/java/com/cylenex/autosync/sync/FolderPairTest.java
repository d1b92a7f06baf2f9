/*
 * Checks how folder pairs are stored in shared preferences and read back, how a pair maps paths
 * between its local and remote folders, and how it filters files by name patterns and hidden
 * status. It also covers pairs left under the legacy key PREF_SYNC_PAIRS and app-wide defaults
 * taken by stored pairs. Tests sign in through TestCloud so pairs bind to a real account object,
 * and they read or write the preferences directly to see the stored form.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AppContextHolder;
import app.ui.RemoteAccount;
import app.ui.UnifiedFile;
import com.cylenex.autosync.TestCloud;
import com.cylenex.mega.MegaAccount;

@RunWith(RobolectricTestRunner.class)
public class FolderPairTest {

    @Test
    public void folderPairSavedAndReadBackMapsPathsAndFiltersNames() throws Exception {
        // signedIn returns the account that new pairs bind to and that stored pairs are matched to
        // again when read.
        MegaAccount account = new TestCloud().signedIn("ann@example.com");
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder("/sdcard/DCIM/Camera");
        pair.setRemoteFolder("/Phone/Camera");
        pair.setSyncMethod(SyncMethod.UPLOAD_ONLY);
        pair.setIncludeNamePatterns("*.jpg\n*.mp4\n");
        pair.setExcludeNamePatterns("thumbs\n");
        pair.setEnabled(true);
        // Saving writes the pairs as one JSON array under PREF_SYNC_FOLDERS, which the next line
        // reads.
        FolderPair.Companion.savePairs(Collections.singletonList(pair));

        String json = AppContextHolder.INSTANCE.getPreferences().getString("PREF_SYNC_FOLDERS", null);
        // The sync method is stored by its enum name.
        assertTrue(json, json.contains("\"syncMethod\":\"UPLOAD_ONLY\""));
        List<FolderPair> stored = FolderPair.Companion.getPairsWithAccount();
        assertEquals(1, stored.size());
        FolderPair back = stored.get(0);
        assertEquals(pair, back);
        // The pair read back is bound to the same account instance, not to a rebuilt copy.
        assertSame(account, back.getRemoteAccount());

        // Paths map both ways ignoring case; the folder itself is "", other folders are not the pair's.
        assertEquals("a/B.jpg", back.toRelativeLocalPath("/SDCARD/dcim/camera/a/B.jpg"));
        assertEquals("", back.toRelativeLocalPath("/sdcard/DCIM/Camera"));
        // Camera2 starts with the text Camera but is a sibling folder, so it maps to null rather
        // than to a relative path.
        assertNull(back.toRelativeLocalPath("/sdcard/DCIM/Camera2/x.jpg"));
        // The item database is opened for the two path lookups and closed afterwards.
        SyncItemDb db = back.getSyncItemDb();
        assertEquals("/Phone/Camera/a/B.jpg", back.getRemotePathForLocal("/sdcard/DCIM/Camera/a/B.jpg", db));
        // The remote path is matched ignoring case, and the result uses the pair's stored spelling
        // of the local folder.
        assertEquals("/sdcard/DCIM/Camera/a/B.jpg", back.getLocalPathForRemote("/phone/camera/a/B.jpg", db));
        db.close();

        // Include patterns, exclude patterns (also of a parent folder), hidden files.
        assertTrue(back.isFileIncluded(new UnifiedFile("/sdcard/DCIM/Camera/a/B.JPG")));
        // notes.txt matches neither include pattern.
        assertFalse(back.isFileIncluded(new UnifiedFile("/sdcard/DCIM/Camera/a/notes.txt")));
        // Thumbs is a parent folder, matched by the exclude pattern thumbs despite the case.
        assertFalse(back.isFileIncluded(new UnifiedFile("/sdcard/DCIM/Camera/Thumbs/c.jpg")));
        // A dot folder counts as hidden and is left out by default.
        assertFalse(back.isFileIncluded(new UnifiedFile("/sdcard/DCIM/Camera/.trash/c.jpg")));
        // A file outside the local folder is not included.
        assertFalse(back.isFileIncluded(new UnifiedFile("/sdcard/Pictures/c.jpg")));

        // A pair whose account is gone is no longer listed.
        RemoteAccount.remove(account);
        assertTrue(FolderPair.Companion.getPairsWithAccount().isEmpty());
    }

    @Test
    public void pairsWithDifferentFoldersAreNotEqual() {
        // Both pairs come from the same JSON and carry the same id, so in what follows only the
        // folders differ.
        String json = "{\"id\":42,\"localFolder\":\"/sdcard/A\",\"remoteFolder\":\"/A\"}";
        FolderPair a = FolderPair.Companion.fromJson(json);
        FolderPair b = FolderPair.Companion.fromJson(json);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        b.setLocalFolder("/sdcard/B");
        assertNotEquals(a, b);
        assertNotEquals(a.hashCode(), b.hashCode());
        b.setLocalFolder("/sdcard/A");
        b.setRemoteFolder("/B");
        assertNotEquals(a, b);
    }

    @Test
    public void storedPairsTakeAppDefaultsNewIdsAndLegacyPairs() throws Exception {
        MegaAccount account = new TestCloud().signedIn("ann@example.com");
        SharedPreferences prefs = AppContextHolder.INSTANCE.getPreferences();

        // Legacy pairs of a single account move to PREF_SYNC_FOLDERS, bound to that account.
        prefs.edit().putString("PREF_SYNC_PAIRS",
                "[{\"id\":5,\"localFolder\":\"/sdcard/Old\",\"remoteFolder\":\"/Old\",\"enabled\":true}]").commit();
        // Reading the pairs moves the PREF_SYNC_PAIRS array over, binds it to the only signed-in
        // account and removes the old key.
        List<FolderPair> migrated = FolderPair.Companion.getPairsWithAccount();
        assertEquals(1, migrated.size());
        assertEquals("/sdcard/Old", migrated.get(0).getLocalFolder());
        assertEquals(account.getAccountId(), migrated.get(0).getRemoteAccountId());
        assertNull(prefs.getString("PREF_SYNC_PAIRS", null));

        // A stored pair without its own hidden-files value takes the app's; new ids stay above stored ones.
        long storedId = new FolderPair(account).getId() + 1000;
        // PREF_EXCLUDE_HIDDEN_FILES false is the app-wide value; the stored pair has none of its
        // own, so .hidden is included.
        prefs.edit().putBoolean("PREF_EXCLUDE_HIDDEN_FILES", false)
                .putString("PREF_SYNC_FOLDERS", "[{\"id\":" + storedId + ",\"localFolder\":\"/sdcard/New\","
                        + "\"remoteAccountId\":\"" + account.getAccountId() + "\"}]").commit();
        FolderPair stored = FolderPair.Companion.getPairsWithAccount().get(0);
        assertTrue(stored.isFileIncluded(new UnifiedFile("/sdcard/New/.hidden")));
        assertTrue(new FolderPair(account).getId() > storedId);
    }
}
