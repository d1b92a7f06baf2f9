/*
 * Exercises MegaAccount and its RemoteApi against a TestCloud whose users' files live in folders
 * under cloud.store. Covered are sign-in with a password and an optional second factor, upload,
 * listing, download, trash and permanent deletes, quotas and lookups. Each test makes its own
 * TestCloud and adds users before signing in through MegaAccount.login, then works through the
 * returned connection. restart clears RemoteAccount's static account list by reflection, so the
 * next lookup builds it again.
 */
package com.cylenex.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.RemoteAccount;
import app.ui.RemoteApi;
import app.ui.RemoteFile;
import app.ui.UnifiedFile;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.sync.remote.AuthRemoteException;
import com.cylenex.autosync.sync.remote.NonFatalRemoteException;
import com.cylenex.autosync.sync.remote.RemoteException;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    @Test
    public void signedInUserStoresListsAndGetsBackFiles() throws Exception {
        TestCloud cloud = new TestCloud();
        cloud.addUser("bob@example.com", "pw", null, 1000);
        MegaAccount account = MegaAccount.login("bob@example.com", "pw");
        assertTrue(account.isLoggedIn());
        RemoteApi api = account.getRemoteConnection();

        RemoteFile folder = api.createFolder("/Docs/Sub");
        File local = localFile("a.txt", "hello cloud");
        List<Long> progress = new ArrayList<>();
        RemoteFile uploaded = api.upload(folder, new UnifiedFile(local), null, progress::add);
        assertEquals("/Docs/Sub/a.txt", uploaded.getFullPath());
        assertEquals(Long.valueOf(11), progress.get(progress.size() - 1));
        assertEquals(api.computeContentHash(new UnifiedFile(local)), uploaded.getContentHash());

        List<RemoteFile> listed = api.listFolder("/Docs", true);
        assertEquals(2, listed.size());
        assertEquals("/Docs/Sub/a.txt", listed.get(1).getFullPath());
        assertEquals(uploaded.getContentHash(), listed.get(1).getContentHash());

        File back = new File(local.getParentFile(), "back.txt");
        assertNotNull(api.download(listed.get(1), back, null));
        assertEquals("hello cloud", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        // Deleting goes to the trash; a permanent delete leaves nothing.
        api.delete("/Docs/Sub/a.txt");
        assertNull(api.getFileEntry("/Docs/Sub/a.txt"));
        assertTrue(new File(cloud.store, "bob@example.com/trash/a.txt").isFile());
        api.deletePermanently("/Docs");
        assertNull(api.getFolderEntry("/Docs"));
        assertFalse(new File(cloud.store, "bob@example.com/trash/Docs").exists());
    }

    @Test
    public void signInFailsWithTheServiceMessageAndAsksForSecondFactor() throws Exception {
        TestCloud cloud = new TestCloud();
        cloud.addUser("bob@example.com", "pw", null, 0);
        cloud.addUser("carol@example.com", "pw", "123456", 0);

        assertAuthFailure("Wrong e-mail or password", "bob@example.com", "nope", null);
        assertAuthFailure("Wrong e-mail or password", "nobody@example.com", "pw", null);
        assertEquals("Second factor required", assertThrows(MultiFactorAuthRequiredException.class,
                () -> MegaAccount.login("carol@example.com", "pw")).getMessage());
        assertAuthFailure("Wrong second factor code", "carol@example.com", "pw", "000000");
        assertEquals(0, RemoteAccount.count());

        MegaAccount carol = MegaAccount.login("carol@example.com", "pw", "123456");
        // The e-mail is matched without regard to case: the same object comes back and the count
        // stays 1.
        assertSame(carol, MegaAccount.login("CAROL@example.com", "pw", "123456"));
        assertEquals(1, RemoteAccount.count());

        // After a restart the stored account signs in again with its session.
        restart();
        // findById returns a signed-in account after the restart, without a new login call.
        carol = (MegaAccount) RemoteAccount.findById(carol.getAccountId());
        assertTrue(carol.isLoggedIn());
        assertTrue(carol.getRemoteConnection().listFolder("/", false).isEmpty());

        // Signed out, the account stays listed and its calls ask for a new sign-in.
        carol.logout();
        assertFalse(carol.isLoggedIn());
        assertEquals(1, RemoteAccount.count());
        RemoteApi signedOut = carol.getRemoteConnection();
        assertEquals("Not signed in", assertThrows(AuthRemoteException.class,
                () -> signedOut.listFolder("/", false)).getMessage());
    }

    @Test
    public void missingFoldersAndFullStorage() throws Exception {
        TestCloud cloud = new TestCloud();
        File drive = cloud.addUser("bob@example.com", "pw", null, 10);
        RemoteApi api = MegaAccount.login("bob@example.com", "pw").getRemoteConnection();
        RemoteFile docs = api.createFolder("/Docs");
        api.upload(docs, new UnifiedFile(localFile("small.txt", "12345")), null, null);

        // A missing folder gives null rather than an empty list. getFolderEntry of a file path is
        // null too. findFile matches paths regardless of case, while findFolder does not return a
        // file.
        assertNull(api.listFolder("/Missing", false));
        assertNull(api.getFolderEntry("/Missing"));
        assertNull(api.getFolderEntry("/Docs/small.txt"));
        assertEquals("/Docs/small.txt", api.findFile("/docs/SMALL.txt").getFullPath());
        assertNull(api.findFolder("/docs/small.txt"));

        UnifiedFile big = new UnifiedFile(localFile("big.txt", "123456789"));
        assertEquals("Storage quota exceeded", assertThrows(NonFatalRemoteException.class,
                () -> api.upload(docs, big, null, null)).getMessage());
        assertFalse(new File(drive, "Docs/big.txt").exists());

        File vanished = localFile("gone.txt", "1");
        vanished.delete();
        // Uploading a file that no longer exists surfaces as a RemoteException whose cause is the
        // FileNotFoundException.
        assertTrue(assertThrows(RemoteException.class, () -> api.upload(docs, new UnifiedFile(vanished), null, null))
                .getCause() instanceof FileNotFoundException);
        assertEquals("Not found: /Missing", assertThrows(NonFatalRemoteException.class,
                () -> api.delete("/Missing")).getMessage());
    }

    private static void assertAuthFailure(String message, String email, String password, String code) {
        RemoteException e = assertThrows(RemoteException.class, () -> MegaAccount.login(email, password, code));
        // Compares exact classes, so a subclass of AuthRemoteException would fail the check.
        assertEquals(AuthRemoteException.class, e.getClass());
        assertEquals(message, e.getMessage());
    }

    /** The app's process restarts: the accounts are read again from the preferences. */
    private static void restart() throws ReflectiveOperationException {
        // Clearing the static field forces RemoteAccount to read the accounts again on the next
        // lookup.
        Field accounts = RemoteAccount.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        accounts.set(null, null);
    }

    private static File localFile(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("local").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
