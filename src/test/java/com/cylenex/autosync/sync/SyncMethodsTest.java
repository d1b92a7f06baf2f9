/*
 * Runs one manual sync for each SyncMethod from the same start, a local a.txt and a remote b.txt.
 * Afterwards it checks the file names on both sides and how many upload, download and delete
 * events were logged. The folders, file helpers, saving, syncing and the event and state readers
 * come from SyncTestBase.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One manual sync per sync method, of a local a.txt and a remote b.txt. */
@RunWith(RobolectricTestRunner.class)
public class SyncMethodsTest extends SyncTestBase {

    /**
     * The files exist before the pair is saved with the method, so the single manual sync sees
     * both.
     */
    private void syncWith(SyncMethod method) throws Exception {
        write(local, "a.txt", "local a");
        write(remote, "b.txt", "remote b");
        save(method);
        sync(SyncMode.MANUAL_SYNC);
    }

    /**
     * Each count is the number of events logged under one code, and the label says which kind of
     * event a failed assert is about.
     */
    private static void assertLogged(int uploads, int downloads, int remoteDeletes, int localDeletes) {
        assertEquals("uploads", uploads, events(401).size());
        assertEquals("downloads", downloads, events(501).size());
        assertEquals("remote deletes", remoteDeletes, events(601).size());
        assertEquals("local deletes", localDeletes, events(602).size());
    }

    @Test
    public void twoWay() throws Exception {
        syncWith(SyncMethod.TWO_WAY);
        assertEquals("a.txt b.txt", names(local));
        assertEquals("a.txt b.txt", names(remote));
        assertEquals("local a", read(remote, "a.txt"));
        assertEquals("remote b", read(local, "b.txt"));
        assertLogged(1, 1, 0, 0);
        // The status tab's counters: files and bytes moved.
        assertEquals(1, state.getUploadFiles());
        // Upload size 7 is the length of "local a" and download size 8 that of "remote b", both
        // counted in bytes.
        assertEquals(7, state.getUploadSize());
        assertEquals(1, state.getDownloadFiles());
        assertEquals(8, state.getDownloadSize());
    }

    @Test
    public void uploadOnly() throws Exception {
        syncWith(SyncMethod.UPLOAD_ONLY);
        // a.txt stays local, and b.txt is not downloaded.
        assertEquals("a.txt", names(local));
        assertEquals("a.txt b.txt", names(remote));
        assertLogged(1, 0, 0, 0);
    }

    @Test
    public void uploadThenDelete() throws Exception {
        syncWith(SyncMethod.UPLOAD_THEN_DELETE);
        // After the upload the local a.txt is removed, logged as one local delete.
        assertEquals("", names(local));
        assertEquals("a.txt b.txt", names(remote));
        assertLogged(1, 0, 0, 1);
    }

    @Test
    public void uploadMirror() throws Exception {
        syncWith(SyncMethod.UPLOAD_MIRROR);
        assertEquals("a.txt", names(local));
        assertEquals("a.txt", names(remote));
        // Mirroring removes b.txt from the remote side, as it has no local copy.
        assertLogged(1, 0, 1, 0);
    }

    @Test
    public void downloadOnly() throws Exception {
        syncWith(SyncMethod.DOWNLOAD_ONLY);
        assertEquals("a.txt b.txt", names(local));
        // The remote side keeps b.txt and gets nothing uploaded.
        assertEquals("b.txt", names(remote));
        assertLogged(0, 1, 0, 0);
    }

    @Test
    public void downloadThenDelete() throws Exception {
        syncWith(SyncMethod.DOWNLOAD_THEN_DELETE);
        assertEquals("a.txt b.txt", names(local));
        // After the download b.txt is removed from the remote side, logged as one remote delete.
        assertEquals("", names(remote));
        assertLogged(0, 1, 1, 0);
    }

    @Test
    public void downloadMirror() throws Exception {
        syncWith(SyncMethod.DOWNLOAD_MIRROR);
        // The local a.txt, which has no remote copy, is deleted.
        assertEquals("b.txt", names(local));
        assertEquals("b.txt", names(remote));
        assertLogged(0, 1, 0, 1);
    }
}
