/*
 * Drives whole sync runs over a temporary local folder and a test cloud folder through the helpers
 * of SyncTestBase. Each test writes files on one or both sides, saves the pair with a sync method,
 * runs sync or run, and then checks the sorted listings from names, file contents and counts of
 * logged events by type. A second sync in one test acts only on what changed since the first, as
 * the trash and event counts show. The stop test registers this class on the default EventBus so
 * its handler can cancel the run. The SD-card tests route UnifiedFile through CardDocuments, a
 * content provider backed by a plain folder.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import app.ui.AppContextHolder;
import app.ui.UnifiedFile;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.megasync.R;

/** The rules a sync run follows, run after run, and the errors it meets. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends SyncTestBase {

    /**
     * After a first two-way run both sides hold all six files. Each side then gets one edit, one
     * delete and one new file, and the second run must carry every change across: c and d go, e
     * and f arrive, a.txt takes the local text and b.txt the remote text.
     */
    @Test
    public void twoWaySecondRunTakesNewChangedAndDeletedFilesOfBothSides() throws Exception {
        for (String name : new String[] {"a.txt", "c.txt", "u.txt"}) write(local, name, name);
        for (String name : new String[] {"b.txt", "d.txt", "v.txt"}) write(remote, name, name);
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("a.txt b.txt c.txt d.txt u.txt v.txt", names(remote));

        write(local, "a.txt", "a changed");
        new File(local, "c.txt").delete();
        write(local, "e.txt", "e");
        write(remote, "b.txt", "b changed");
        new File(remote, "d.txt").delete();
        write(remote, "f.txt", "f");
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("a.txt b.txt e.txt f.txt u.txt v.txt", names(local));
        assertEquals("a.txt b.txt e.txt f.txt u.txt v.txt", names(remote));
        assertEquals("a changed", read(remote, "a.txt"));
        assertEquals("b changed", read(local, "b.txt"));
        // The local delete reaches the cloud as a move into the user's trash folder, which
        // setUpPair placed beside the drive folder.
        assertTrue("deleted to the trash", new File(trash, "c.txt").exists());
        // Unchanged files are not sent again: 3 + 2 each way.
        assertEquals(5, events(401).size());
        assertEquals(5, events(501).size());
        // The per-type counts are exact, so one transfer or delete too many changes them.
        assertEquals(1, events(601).size());
        assertEquals(1, events(602).size());
    }

    /**
     * With the local folder missing at the first run, the folder is made and filled from the
     * cloud. Removing g.txt and the folder again must not count as a local delete: the cloud keeps
     * g.txt, it comes back locally, and no type 601 event is logged.
     */
    @Test
    public void twoWayKeepsTheCloudsFilesWhenTheLocalFolderVanishes() throws Exception {
        local.delete();
        write(remote, "g.txt", "g");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("g.txt", names(local));

        new File(local, "g.txt").delete();
        local.delete();
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("g.txt", names(remote));
        assertEquals("g.txt", names(local));
        assertEquals(0, events(601).size());
    }

    /**
     * x.txt is equal on both sides at the first run and becomes a conflict only after both sides
     * edit it. y.txt already differs at the first run. In each case the remote text keeps the
     * plain name, and the local text survives under a conflict name on both sides.
     */
    @Test
    public void conflictKeepsTheLocalVersionAsRenamedCopyOnBothSides() throws Exception {
        write(local, "x.txt", "same");
        write(remote, "x.txt", "same");
        write(local, "y.txt", "local y");
        write(remote, "y.txt", "remote y!");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        write(local, "x.txt", "local edit");
        write(remote, "x.txt", "remote edit!");
        sync(SyncMode.MANUAL_SYNC);

        // The conflict suffix is matched as any run of digits and dashes, since its exact text is
        // not fixed.
        String copies = "x \\(conflict [-0-9]+\\)\\.txt x\\.txt y \\(conflict [-0-9]+\\)\\.txt y\\.txt";
        assertTrue(names(local), names(local).matches(copies));
        assertEquals(names(local), names(remote));
        assertEquals("remote edit!", read(local, "x.txt"));
        // The conflict copy is found by its name prefix because the full name is not known in
        // advance.
        assertEquals("local edit", read(local, local.list((dir, name) -> name.startsWith("x (conflict"))[0]));
        assertEquals("local y", read(remote, remote.list((dir, name) -> name.startsWith("y (conflict"))[0]));
        // Two events of type 101 match the two conflicting names.
        assertEquals(2, events(101).size());
    }

    @Test
    public void newFilesOfOneNameOnBothSidesAreOneConflict() throws Exception {
        write(local, "y.txt", "local y");
        write(remote, "y.txt", "remote y!");
        save(SyncMethod.TWO_WAY);
        SyncItemDb db = SyncItemDb.forPair(pair);
        // Calls the analysis step directly, with a SyncItemDb the test opens itself, so the
        // planned lists can be inspected without a full run.
        SyncAnalysis analysis = new SyncEngine(pair, db, SyncEventDb.getInstance(),
                pair.getRemoteAccount().getRemoteConnection()).getSyncAnalysis();
        // The arguments are the local folder path and the remote folder path.
        analysis.analyze(local.getPath(), "/R");
        // The test closes the db itself because it opened it outside the engine's run.
        db.close();
        // The download pass renamed the local file; the upload pass leaves that conflict alone.
        assertEquals(1, analysis.getToDownload().size());
        assertEquals(1, analysis.getToUpload().size());
        assertTrue(analysis.getToUpload().get(0).getName().startsWith("y (conflict"));
    }

    /**
     * Checks three option states over successive runs. The defaults copy nested files and empty
     * folders both ways. setExcludeSubdirs keeps sub/new.txt local while top.txt goes up. Turning
     * that off with setDeleteEmptySubdirs on uploads sub/new.txt and removes empty/ and rempty/ on
     * both sides.
     */
    @Test
    public void subfoldersAndEmptyFoldersFollowTheOptions() throws Exception {
        write(local, "sub/a.txt", "a");
        new File(local, "empty").mkdirs();
        write(remote, "rsub/b.txt", "b");
        new File(remote, "rempty").mkdirs();
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        // names marks folders with a trailing slash, so the empty folders show up in the listing.
        String both = "empty/ rempty/ rsub/ rsub/b.txt sub/ sub/a.txt";
        assertEquals(both, names(local));
        assertEquals(both, names(remote));

        // Subfolders left out: only the top folder is synced.
        write(local, "sub/new.txt", "n");
        write(local, "top.txt", "t");
        pair.setExcludeSubdirs(true);
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals(both + " top.txt", names(remote));

        // Empty folders removed on both sides.
        pair.setExcludeSubdirs(false);
        pair.setDeleteEmptySubdirs(true);
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        both = "rsub/ rsub/b.txt sub/ sub/a.txt sub/new.txt top.txt";
        assertEquals(both, names(local));
        assertEquals(both, names(remote));
    }

    /**
     * One include pattern and two exclude patterns separated by a newline. Per the listings, a.tmp
     * and skip.txt stay only local and ra.tmp and rskip.txt only remote. Dot-named files are not
     * copied either way; names hides them, so they are checked directly.
     */
    @Test
    public void namePatternsAndHiddenFilesAreLeftOut() throws Exception {
        for (String name : new String[] {"a.txt", "a.tmp", "skip.txt", ".h.txt"}) write(local, name, "local");
        for (String name : new String[] {"ra.txt", "ra.tmp", "rskip.txt", ".rh.txt"}) write(remote, name, "remote");
        pair.setIncludeNamePatterns("*.txt");
        pair.setExcludeNamePatterns("skip*\nrskip*");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("a.tmp a.txt ra.txt skip.txt", names(local));
        assertEquals("a.txt ra.tmp ra.txt rskip.txt", names(remote));
        assertFalse(new File(local, ".rh.txt").exists());
        assertFalse(new File(remote, ".h.txt").exists());
        assertEquals(2, events(713).size());
        assertEquals(2, events(733).size());
        assertTrue(events(714).size() > 0);
        assertEquals(1, events(736).size());
    }

    @Test
    public void filesOverTheSizeLimitsAreSkipped() throws Exception {
        // Both limits are 10 bytes. The 19-byte files stay on their own side, while the 5-byte
        // small.txt is copied.
        AppContextHolder.INSTANCE.getPreferences().edit()
                .putLong("PREF_UPLOAD_MAX_FILE_SIZE", 10).putLong("PREF_DOWNLOAD_MAX_FILE_SIZE", 10).commit();
        write(local, "big.txt", "more than ten bytes");
        write(local, "small.txt", "small");
        write(remote, "rbig.txt", "more than ten bytes");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("big.txt small.txt", names(local));
        assertEquals("rbig.txt small.txt", names(remote));
        assertEquals(1, events(712).size());
        assertEquals(1, events(732).size());
    }

    /**
     * With a one-hour wait, two runs upload a.txt and still keep the local copy. Lowering the wait
     * to 1 millisecond lets the third run delete it locally, while the remote copy stays.
     */
    @Test
    public void uploadThenDeleteWaitsBeforeDeleting() throws Exception {
        write(local, "a.txt", "a");
        pair.setWaitBeforeDelete(TimeUnit.HOURS.toMillis(1));
        save(SyncMethod.UPLOAD_THEN_DELETE);
        // Passing the pair's id sends the run through startSyncForFolderPairs instead of
        // startSync.
        sync(SyncMode.MANUAL_SYNC, pair.getId());
        sync(SyncMode.MANUAL_SYNC, pair.getId());
        assertEquals("a.txt", names(remote));
        assertEquals("kept within the wait", "a.txt", names(local));

        pair.setWaitBeforeDelete(1);
        save(SyncMethod.UPLOAD_THEN_DELETE);
        sync(SyncMode.MANUAL_SYNC, pair.getId());
        assertEquals("", names(local));
        assertEquals("a.txt", names(remote));
    }

    /**
     * UPLOAD_MIRROR with an empty local folder removes the remote-only file. By default it lands
     * in the cloud trash; with setRemotePermanentDelete no trash copy is left.
     */
    @Test
    public void remoteDeletesGoToTheTrashUnlessPermanent() throws Exception {
        write(remote, "b.txt", "b");
        save(SyncMethod.UPLOAD_MIRROR);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("", names(remote));
        assertTrue(new File(trash, "b.txt").exists());

        write(remote, "c.txt", "c");
        pair.setRemotePermanentDelete(true);
        save(SyncMethod.UPLOAD_MIRROR);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("", names(remote));
        assertFalse(new File(trash, "c.txt").exists());
    }

    @Test
    public void instantUploadSendsTheQueuedFiles() throws Exception {
        // Autosync must be on for the instant run. Only the queued path is uploaded, other.txt
        // stays local, and the queue ends empty.
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        File photo = write(local, "photo.jpg", "photo");
        write(local, "other.txt", "not queued");
        save(SyncMethod.UPLOAD_ONLY);
        state.enqueueInstantUpload(photo.getPath());
        sync(SyncMode.INSTANT_UPLOAD_SYNC);
        assertEquals("photo.jpg", names(remote));
        assertEquals(1, events(402).size());
        assertFalse(state.getHasInstantQueue());
    }

    @Test
    public void syncDropsEventsOlderThanTheHistoryAge() throws Exception {
        // With a maximum age of 7, the run keeps only the younger of the two records seeded 8 and
        // 6 days back.
        AppContextHolder.INSTANCE.getPreferences().edit().putLong("PREF_SYNC_LOG_MAX_AGE", 7).commit();
        long now = System.currentTimeMillis();
        // Logged from a worker thread, as the sync engine logs (Room refuses the main thread).
        Thread logger = new Thread(() -> {
            SyncEventDb.getInstance().logRecord(102, "8 days old", now - TimeUnit.DAYS.toMillis(8));
            SyncEventDb.getInstance().logRecord(102, "6 days old", now - TimeUnit.DAYS.toMillis(6));
        });
        logger.start();
        // join makes sure both records are written before the run starts.
        logger.join();
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        assertTrue(events(102).contains("6 days old"));
        assertFalse(events(102).contains("8 days old"));
    }

    @Subscribe
    public void onSyncStateChanged(SyncState changed) {
        if (changed.getUploadFiles() > 0) changed.cancel();
    }

    @Test
    public void stopEndsTheRunStoppedBeforeAllFilesAreDone() throws Exception {
        for (int i = 0; i < 20; i++) write(local, "f" + i + ".txt", "file " + i);
        save(SyncMethod.UPLOAD_ONLY);
        EventBus.getDefault().register(this); // stops at the first uploaded file
        try {
            run(SyncMode.MANUAL_SYNC);
        } finally {
            // Unregistering in finally keeps the handler from cancelling later runs even when this
            // run throws.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(2, state.getStatus());
        assertEquals(2, state.getLastFullSyncStatus());
        int uploaded = remote.list().length;
        assertTrue(uploaded + " uploaded", uploaded > 0 && uploaded < 20);
    }

    @Test
    public void missingLocalFolderGetsTheRemoteFilesBackAndDeletesNone() throws Exception {
        write(local, "a.txt", "a");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        // The folder gone (an unmounted card): its records are dropped, nothing is deleted remotely.
        for (File f : local.listFiles()) f.delete();
        local.delete();
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("a.txt", names(remote));
        assertEquals("a.txt", names(local));
        assertEquals(0, events(601).size());

        // A file where the folder was: nothing is touched.
        for (File f : local.listFiles()) f.delete();
        local.delete();
        // A plain file now sits at the local folder's path. The run still ends with status 0, and
        // the file stays a file.
        write(root, "local", "not a folder");
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("a.txt", names(remote));
        assertTrue(local.isFile());
    }

    @Test
    public void remoteFolderGoneIsTakenAsEmptiedAndMadeAgain() throws Exception {
        write(local, "a.txt", "a");
        write(local, "c.txt", "c");
        save(SyncMethod.TWO_WAY);
        sync(SyncMode.MANUAL_SYNC);
        for (File f : remote.listFiles()) f.delete();
        remote.delete();
        write(local, "c.txt", "c changed");
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("c.txt", names(local));
        assertEquals("c.txt", names(remote));
        assertEquals("c changed", read(remote, "c.txt"));
    }

    @Test
    public void fullStorageStopsTheUpload() throws Exception {
        // The user is added again with a 12-byte quota. The 22-byte big.txt is refused and logged
        // once as type 403, while small.txt uploads.
        cloud.addUser("ann@example.com", "pw", null, 12); // a quota of 12 bytes
        write(local, "big.txt", "more than twelve bytes");
        write(local, "small.txt", "small");
        save(SyncMethod.UPLOAD_ONLY);
        sync(SyncMode.MANUAL_SYNC);
        assertEquals("small.txt", names(remote));
        assertEquals("[Storage quota exceeded]", events(403).toString());

        // The phone's storage almost full: the run fails before it starts.
        ShadowStatFs.registerStats(root, 100, 10, 10);
        write(local, "more.txt", "m");
        run(SyncMode.MANUAL_SYNC);
        assertEquals(1, state.getStatus());
        assertEquals("small.txt", names(remote));
        assertTrue(events(102).contains(app.getString(R.string.message_storage_full)));
    }

    @Test
    public void sdCardFolderDeletedAndMadeAgainTakesNewFiles() throws Exception {
        // Goes through UnifiedFile on a /storage path that sdCard maps to CardDocuments, so
        // delete, mkdirs and createNewFile become provider calls on the card folder. The final
        // listing reads that folder directly.
        String music = sdCard() + "/Music";
        assertTrue(new UnifiedFile(music).mkdirs());
        assertTrue(new UnifiedFile(music).exists());
        assertTrue(new UnifiedFile(music).delete());
        assertFalse(new UnifiedFile(music).exists());
        assertTrue(new UnifiedFile(music).mkdirs());
        assertTrue(new UnifiedFile(music).exists());
        assertTrue(new UnifiedFile(music + "/a.txt").createNewFile());
        assertEquals("a.txt", names(new File(CardDocuments.card, "Music")));
    }

    @Test
    public void sdCardFileRenamedIsGoneUnderItsOldName() throws Exception {
        String card = sdCard();
        write(CardDocuments.card, "a.txt", "a");
        // The rename goes through the provider's renameDocument, which keeps the document id but
        // points it at the new file.
        assertTrue(new UnifiedFile(card + "/a.txt").renameTo(card + "/b.txt"));
        assertFalse(new UnifiedFile(card + "/a.txt").exists());
        assertTrue(new UnifiedFile(card + "/b.txt").exists());
        assertEquals("b.txt", names(CardDocuments.card));
    }

    @Test
    public void fileNotYetMadeUnderAndroidDataIsNotReadable() {
        // A path under Android/data of external storage that does not exist yet reports that it
        // cannot be read.
        assertFalse(new UnifiedFile(Environment.getExternalStorageDirectory() + "/Android/data/x/new.txt").canRead());
    }

    /** An SD card the app writes through SAF (java.io can't read its path); its folder path. */
    private String sdCard() {
        // Resets the provider's map so that id 0 is the card root. It registers the provider under
        // the authority card.documents and stores a tree URI for the /storage/0000-0001/ prefix in
        // PREF_SAF_FOLDERS.
        CardDocuments.card = new File(root, "card");
        CardDocuments.card.mkdirs();
        CardDocuments.docs.clear();
        CardDocuments.docs.put("0", CardDocuments.card);
        Robolectric.setupContentProvider(CardDocuments.class, "card.documents");
        Uri tree = DocumentsContract.buildTreeDocumentUri("card.documents", "0");
        AppContextHolder.INSTANCE.getPreferences().edit()
                .putString("PREF_SAF_FOLDERS", "{\"/storage/0000-0001/\":\"" + tree + "\"}").commit();
        UnifiedFile.resolver.clearCache();
        return "/storage/0000-0001";
    }

    /**
     * The SD card's documents provider, over a folder, as far as DocumentFile asks it: documents by
     * number, a new document a new number.
     */
    public static class CardDocuments extends EmptyMediaStore {
        /**
         * Static, because Robolectric creates the provider instance itself, and sdCard sets the
         * root before any call.
         */
        static File card;
        /**
         * Maps document ids to files; id 0 is the root, and later ids come from last.
         */
        static final Map<String, File> docs = new HashMap<>();
        /**
         * Last number handed out; sdCard does not reset it, so ids keep rising across tests.
         */
        static int last;

        /**
         * Finds a file's id by scanning docs and comparing with File.equals. Only if the file is
         * absent does it register it under the next number, so a file listed twice keeps one id.
         */
        private static String id(File file) {
            for (Map.Entry<String, File> doc : docs.entrySet()) {
                if (doc.getValue().equals(file)) return doc.getKey();
            }
            String id = String.valueOf(++last);
            docs.put(id, file);
            return id;
        }

        /**
         * Flags are 0. Directories get the directory MIME type and everything else a generic
         * binary type.
         */
        private static void row(MatrixCursor cursor, File file) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, 0).add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }

        /**
         * Serves both a document's own query and its /children query by the id in the URI. An
         * unknown or vanished document returns null, not an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File doc = docs.get(DocumentsContract.getDocumentId(uri));
            if (doc == null || !doc.exists()) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/children")) {
                for (File child : doc.listFiles()) row(cursor, child);
            } else {
                row(cursor, doc);
            }
            return cursor;
        }

        /**
         * A missing target throws IllegalArgumentException. A refused delete or rename, or any
         * other method, throws IllegalStateException.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            File doc = docs.get(id);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            if (doc == null || !doc.exists()) {
                throw new IllegalArgumentException("no document " + id);
            } else if (method.equals("android:createDocument")) {
                File made = new File(doc, name);
                try {
                    // If the file or folder already exists, creation returns false and the bundle
                    // comes back without a URI.
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? made.mkdir() : made.createNewFile()) {
                        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(made)));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else if (method.equals("android:deleteDocument") && doc.delete()) {
                docs.remove(id);
            } else if (method.equals("android:renameDocument") && doc.renameTo(new File(doc.getParentFile(), name))) {
                // The id stays and now points at the renamed file, so later lookups by that id
                // follow the rename.
                docs.put(id, new File(doc.getParentFile(), name));
            } else {
                throw new IllegalStateException(method + " refused for " + doc);
            }
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "r" or "w", is turned into open flags by parseMode.
            return ParcelFileDescriptor.open(docs.get(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
