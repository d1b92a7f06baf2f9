/*
 * Exercises the two databases of the sync package: the event log with its paged lists, and the
 * per-pair item database that records synced files. Event writes run on a worker thread through
 * onWorker, and page() loads a PagingSource synchronously with runBlocking. Item lookups are
 * checked to ignore case and Unicode form, duplicate and orphaned rows are cleaned up, and forPair
 * hands back one shared, counted instance per pair.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.paging.PagingSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ui.SyncItem;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.syncevent.SyncEvent;
import com.cylenex.autosync.syncevent.SyncEventDao;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.mega.MegaAccount;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

@RunWith(RobolectricTestRunner.class)
public class SyncDatabasesTest {

    @Test
    public void eventsLoggedListedRecentOrAllAndCleared() throws Exception {
        MegaAccount account = new TestCloud().signedIn("ann@example.com");
        FolderPair pair = new FolderPair(account);
        SyncEventDb db = SyncEventDb.getInstance();
        SyncEventDao dao = db.getSyncEventDao();
        // The sync engine logs from its own thread (Room refuses the main thread).
        onWorker(() -> {
            db.logFolderPairEvent(pair, 401, "/sdcard/a.jpg", "/Camera/a.jpg", 10, "Uploaded", 1000);
            db.logRecord(701, "Skipped", 2000);
            db.logEvent("Sync finished");
        });

        // Only two of the three events are recent: the logRecord entry is left out, and the newest
        // comes first.
        List<SyncEvent> recent = page(dao.recentEventsPagingSource(), null, 10).getData();
        assertEquals(2, recent.size());
        assertEquals("Sync finished", recent.get(0).getMessage());
        // An event from logEvent is bound to no account.
        assertNull(recent.get(0).getRemoteAccountId());
        SyncEvent upload = recent.get(1);
        // A pair event carries its account's id and email.
        assertEquals(account.getAccountId(), upload.getRemoteAccountId());
        assertEquals("ann@example.com", upload.getRemoteAccountName());
        assertEquals("/Camera/a.jpg", upload.getRemotePath());

        // All events, newest first, in pages of two.
        PagingSource<Integer, SyncEvent> all = dao.allEventsPagingSource();
        // A full first page of two gives 2 as the key of the following page.
        assertEquals(Integer.valueOf(2), page(all, null, 2).getNextKey());
        var second = page(all, 2, 2);
        // Three events leave one for the second page, the oldest, and no further key.
        assertEquals(1, second.getData().size());
        assertEquals("Uploaded", second.getData().get(0).getMessage());
        assertNull(second.getNextKey());

        // A change to the table invalidates the open list, so the screen reloads it.
        onWorker(dao::deleteAll);
        for (int i = 0; i < 200 && !all.getInvalid(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(all.getInvalid());
        // After invalidation a fresh source has to be asked.
        assertTrue(page(dao.allEventsPagingSource(), null, 10).getData().isEmpty());
    }

    @Test
    public void itemRecordedAndFoundIgnoringCaseAndUnicodeForm() throws Exception {
        // A pair without an account is enough to get its own item database.
        FolderPair pair = new FolderPair(null);
        SyncItemDb db = SyncItemDb.forPair(pair);
        SyncItem item = new SyncItem();
        item.setLocalParentFolder("/sdcard/Photos");
        item.setLocalFilename("Caf\u00e9.jpg");
        item.setLocalSize(5);
        item.setRemoteParentFolder("/Photos");
        item.setRemoteFilename("Caf\u00e9.jpg");
        item.setRemoteHash("5:abc");
        db.saveItem(item);

        // The lookup folds case, ignores the trailing slash, and matches é written as e plus a
        // combining accent against the stored single-character é.
        SyncItem found = db.findByLocal("/SDCARD/photos/", "CAFE\u0301.JPG");
        assertNotNull(found);
        assertEquals(5, found.getLocalSize());
        assertNotNull(db.findByRemote("/photos", "cafe\u0301.jpg"));
        // Cafe without an accent is a different name.
        assertNull(db.findByLocal("/sdcard/Photos", "Cafe.jpg"));

        found.setLocalSize(7);
        db.saveItem(found);
        // Saving the found item again makes the lookup return its new size of 7.
        assertEquals(7, db.findByLocal("/sdcard/Photos", "Caf\u00e9.jpg").getLocalSize());

        // A duplicate row: the newest one is found and the older one is dropped.
        SyncItem duplicate = new SyncItem();
        duplicate.setLocalParentFolder("/sdcard/photos");
        duplicate.setLocalFilename("caf\u00e9.jpg");
        duplicate.setLocalSize(9);
        duplicate.setRemoteParentFolder("/Photos");
        duplicate.setRemoteFilename("Caf\u00e9.jpg");
        // Same folders and names up to case, so this row duplicates the stored one.
        db.saveItem(duplicate);
        assertEquals(9, db.findByLocal("/sdcard/Photos", "Caf\u00e9.jpg").getLocalSize());
        db.deleteItem(db.findByLocal("/sdcard/Photos", "Caf\u00e9.jpg"));
        assertNull(db.findByLocal("/sdcard/Photos", "Caf\u00e9.jpg"));
        // The remote side finds nothing either.
        assertNull(db.findByRemote("/Photos", "Caf\u00e9.jpg"));

        // One shared, counted instance per pair, also after a garbage collection.
        System.gc();
        SyncItemDb shared = SyncItemDb.forPair(pair);
        assertSame(db, shared);
        // forPair was called twice, so one close leaves the database open for the query below; the
        // size 9 row was deleted above.
        shared.close();
        assertNull(db.findBySize(9));
        db.close();
    }

    @Test
    public void closedInstanceFinalizedLeavesTheNewerOneShared() {
        FolderPair pair = new FolderPair(null);
        SyncItemDb closed = SyncItemDb.forPair(pair);
        closed.close();
        SyncItemDb current = SyncItemDb.forPair(pair);
        // Finalizing the old, closed instance must not release or replace the newer one registered
        // for the same pair.
        closed.finalize(); // as the garbage collector does with the dropped instance
        SyncItemDb again = SyncItemDb.forPair(pair);
        assertSame(current, again);
        again.close();
        current.close();
    }

    @Test
    public void orphanedFolderInTheRootFolderTakesItsRowsAlong() {
        SyncItemDb db = SyncItemDb.forPair(new FolderPair(null));
        db.saveItem(item("/", "gone", true));
        db.saveItem(item("/gone", "a.jpg", false));
        // With empty lists given for the root, the gone folder is treated as orphaned, and the
        // a.jpg row under /gone is removed with it.
        db.deleteOrphans("/", "/", Collections.emptyList(), Collections.emptyList());
        assertNull(db.findByLocal("/", "gone"));
        assertNull(db.findByLocal("/gone", "a.jpg"));
        db.close();
    }

    /**
     * Builds an item whose local and remote sides share one parent folder and name.
     */
    private static SyncItem item(String parent, String name, boolean isDir) {
        SyncItem item = new SyncItem();
        item.setLocalParentFolder(parent);
        item.setLocalFilename(name);
        item.setLocalIsDir(isDir);
        item.setRemoteParentFolder(parent);
        item.setRemoteFilename(name);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static PagingSource.LoadResult.Page<Integer, SyncEvent> page(
            PagingSource<Integer, SyncEvent> source, Integer key, int size) throws InterruptedException {
        // No key means a first load, a Refresh; a key continues with an Append from that key.
        PagingSource.LoadParams<Integer> params = key == null
                ? new PagingSource.LoadParams.Refresh<>(null, size, false)
                : new PagingSource.LoadParams.Append<>(key, size, false);
        // runBlocking waits on the test thread for the suspending load; the cast fails if the
        // source returns an error or invalid result instead of a page.
        return (PagingSource.LoadResult.Page<Integer, SyncEvent>) BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE, (scope, continuation) -> source.load(params, continuation));
    }

    private static void onWorker(Runnable work) throws Exception {
        // A new single thread for each call keeps the work off the main thread; get waits at most
        // 10 seconds and rethrows any failure of the work.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            worker.submit(work).get(10, TimeUnit.SECONDS);
        } finally {
            // The shutdown in finally ends the thread even when the wait times out or fails.
            worker.shutdown();
        }
    }
}
