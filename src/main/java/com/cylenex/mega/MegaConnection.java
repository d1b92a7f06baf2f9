/*
 * Implements the app's RemoteApi over one MegaApi client. Lookups and changes first call api(),
 * which resumes the account's stored session when the SDK is not signed in, and then put the given
 * path into canonical form so that nodes can be looked up by path. remoteException turns SDK
 * failures into the app's second-factor, auth and non-fatal errors. entry builds every returned
 * RemoteFile, adding the SDK fingerprint for files. find walks child lists name by name to accept
 * differently spelled names, while getEntry and the change operations use exact path lookups.
 */
package com.cylenex.mega;

import com.cylenex.autosync.sync.remote.AuthRemoteException;
import com.cylenex.autosync.sync.remote.NonFatalRemoteException;
import com.cylenex.autosync.sync.remote.RemoteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.ui.Logger;
import app.ui.PathNormalizer;
import app.ui.RemoteAccount;
import app.ui.RemoteApi;
import app.ui.RemoteFile;
import app.ui.UnifiedFile;
import nz.pribenia.sdk.MegaApi;
import nz.pribenia.sdk.MegaException;
import nz.pribenia.sdk.MegaNode;

/**
 * The remote connection of a MegaAccount: the SDK session of the account, signed in again with the
 * account's stored session when it is first used. Remote paths are "/"-rooted paths in the user's
 * drive. Content hashes are "size:fingerprint", the fingerprint computed by the SDK on both sides.
 */
public final class MegaConnection implements RemoteApi {
    /**
     * Supplies the stored session that api() resumes, and is the object getAccount returns.
     */
    private final MegaAccount account;
    /**
     * The one SDK client for this connection; login hands over an already signed-in client, and
     * getRemoteConnection hands over a fresh one that api() signs in on first use.
     */
    private final MegaApi api;

    MegaConnection(MegaAccount account, MegaApi api) {
        this.account = account;
        this.api = api;
    }

    @Override
    public RemoteAccount getAccount() {
        return account;
    }

    /**
     * Synchronized, so only one thread at a time checks and resumes the session on this
     * connection; once it is signed in, later calls just return the client.
     */
    synchronized MegaApi api() throws RemoteException {
        if (!api.isLoggedIn()) {
            String session = account.getSession();
            // With no stored session there is nothing to resume, so the caller gets an auth error
            // instead of an SDK call.
            if (session == null) throw new AuthRemoteException("Not signed in");
            try {
                api.resumeSession(session);
            } catch (MegaException e) {
                throw remoteException(e);
            }
        }
        return api;
    }

    /**
     * Maps SDK codes to app exceptions: a second-factor request becomes
     * MultiFactorAuthRequiredException (the login screen shows the code field for it), wrong
     * credentials or not signed in become AuthRemoteException, and every other code becomes
     * NonFatalRemoteException.
     */
    static RemoteException remoteException(MegaException e) {
        switch (e.getCode()) {
            case MegaException.SECOND_FACTOR_REQUIRED:
                return new MultiFactorAuthRequiredException(e.getMessage());
            case MegaException.WRONG_CREDENTIALS:
            case MegaException.NOT_SIGNED_IN:
                return new AuthRemoteException(e.getMessage(), e);
            default:
                return new NonFatalRemoteException(e.getMessage(), e);
        }
    }

    /**
     * Failures are only logged, so MegaAccount.logout still goes on to signedOut; api() may resume
     * the session first just so that it can be ended at the service.
     */
    void logout() {
        try {
            api().logout();
        } catch (RemoteException | MegaException e) {
            Logger.warn("Sign-out at the service failed", e);
        }
    }

    // ---- paths: "/", "/a", "/a/b"

    private static String canonical(String path) {
        // Drops empty segments, so "a//b/" becomes "/a/b", and "" or "/" becomes "/".
        StringBuilder result = new StringBuilder();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) result.append('/').append(name);
        }
        return result.length() == 0 ? "/" : result.toString();
    }

    private static String parentOf(String path) {
        // "/a/b" gives "/a"; "/a" (slash at index 0), "/" and a name with no slash (index -1) all
        // give "/".
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String join(String parent, String name) {
        // Avoids a double slash at the root: join("/", "a") is "/a", and join("/a", "b") is
        // "/a/b".
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    private RemoteFile entry(String path, MegaNode node) throws MegaException {
        // The root has no parent path, so it gets a placeholder; for other nodes the fingerprint
        // is fetched only for files, with null passed for folders.
        if (node.getType() == MegaNode.TYPE_ROOT) return MegaEntry.Companion.createPlaceholder(node);
        return MegaEntry.Companion.fromNode(parentOf(path), node, node.isFile() ? api.getFingerprint(node) : null);
    }

    // ---- lookups

    @Override
    public RemoteFile getEntry(String path) throws RemoteException {
        String p = canonical(path);
        try {
            MegaNode node = api().getNodeByPath(p);
            // A missing path is returned as null, not as an error.
            return node == null ? null : entry(p, node);
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public RemoteFile getFileEntry(String path) throws RemoteException {
        RemoteFile entry = getEntry(path);
        // An entry of the other kind is reported as null, just like a missing one.
        return entry != null && !entry.isFolder() ? entry : null;
    }

    @Override
    public RemoteFile getFolderEntry(String path) throws RemoteException {
        RemoteFile entry = getEntry(path);
        return entry != null && entry.isFolder() ? entry : null;
    }

    @Override
    public RemoteFile findFile(String path) throws RemoteException {
        return find(path, false);
    }

    @Override
    public RemoteFile findFolder(String path) throws RemoteException {
        return find(path, true);
    }

    /** Walks the path, taking at each step the exact name, else one that differs in case or form. */
    private RemoteFile find(String path, boolean folder) throws RemoteException {
        try {
            MegaApi api = api();
            MegaNode node = api.getRootNode();
            String found = "/";
            for (String name : canonical(path).split("/")) {
                if (name.isEmpty()) continue;
                // A file in the middle of the path cannot have children, so the walk ends with no
                // match.
                if (node.isFile()) return null;
                MegaNode match = null;
                for (MegaNode child : api.getChildren(node)) {
                    // An exact name wins at once and stops the scan.
                    if (child.getName().equals(name)) {
                        match = child;
                        break;
                    }
                    // Only the first normalized match is kept, and the scan goes on so that a
                    // later exact match can still replace it.
                    if (match == null && PathNormalizer.INSTANCE.normalize(child.getName())
                            .equals(PathNormalizer.INSTANCE.normalize(name))) {
                        match = child;
                    }
                }
                if (match == null) return null;
                node = match;
                // The path is built from the names found on the service, so the returned entry
                // carries the service's spelling, not the requested one.
                found = join(found, match.getName());
            }
            // For "/" the loop skips every segment and node stays the root, so findFolder("/")
            // returns the root placeholder and findFile("/") returns null.
            return node.isFolder() == folder ? entry(found, node) : null;
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public List<RemoteFile> listFolder(String path, boolean recursive) throws RemoteException {
        String p = canonical(path);
        try {
            MegaApi api = api();
            MegaNode folder = api.getNodeByPath(p);
            // A missing path, or a path that names a file, gives null instead of an exception.
            if (folder == null || !folder.isFolder()) return null;
            List<RemoteFile> entries = new ArrayList<>();
            list(api, p, folder, recursive, entries);
            return entries;
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    /**
     * Depth first: each child is added before the contents of that child, and child paths are
     * joined onto the canonical parent path.
     */
    private void list(MegaApi api, String path, MegaNode folder, boolean recursive, List<RemoteFile> entries)
            throws MegaException {
        for (MegaNode child : api.getChildren(folder)) {
            String childPath = join(path, child.getName());
            entries.add(entry(childPath, child));
            if (recursive && child.isFolder()) list(api, childPath, child, true, entries);
        }
    }

    // ---- changes

    @Override
    public RemoteFile createFolder(String path) throws RemoteException {
        // Creates each missing ancestor in turn and reuses folders that already exist; for "/" it
        // returns the root placeholder.
        String p = canonical(path);
        try {
            MegaApi api = api();
            MegaNode node = api.getRootNode();
            String at = "/";
            for (String name : p.split("/")) {
                if (name.isEmpty()) continue;
                at = join(at, name);
                // Each level is looked up by its full path, while node holds the parent that a new
                // folder is created under.
                MegaNode next = api.getNodeByPath(at);
                if (next == null) {
                    next = api.createFolder(name, node);
                } else if (next.isFile()) {
                    throw new NonFatalRemoteException("A file has the folder's name: " + at);
                }
                node = next;
            }
            return entry(p, node);
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public RemoteFile upload(RemoteFile folder, UnifiedFile file, RemoteFile sameContent, ProgressListener progress)
            throws RemoteException {
        String folderPath = canonical(folder.getFullPath());
        String name = file.getName();
        long size = file.length();
        // The service takes seconds, so 1500 ms becomes 1.
        long mtime = file.lastModified() / 1000;
        try {
            MegaApi api = api();
            MegaNode parent = api.getNodeByPath(folderPath);
            if (parent == null || !parent.isFolder()) {
                throw new NonFatalRemoteException("No such folder: " + folderPath);
            }
            MegaNode node = null;
            // The service copies a file it already holds with the same content instead.
            if (sameContent != null && !sameContent.isFolder() && sameContent.getSize() == size) {
                MegaNode source = api.getNodeByPath(canonical(sameContent.getFullPath()));
                if (source != null && source.isFile()) {
                    node = api.copyNode(source, parent, name, mtime);
                    // A copy sends no bytes, so progress jumps straight to the full size.
                    if (progress != null) progress.onProgress(size);
                }
            }
            if (node == null) {
                try (InputStream in = file.openInputStream()) {
                    // progress::onProgress adapts the listener to the SDK callback; with no
                    // listener, null is passed.
                    node = api.upload(in, size, name, parent, mtime, progress == null ? null : progress::onProgress);
                }
            }
            // The path uses the name held by the returned node.
            return entry(join(folderPath, node.getName()), node);
        } catch (FileNotFoundException e) {
            throw new RemoteException(e);
        } catch (IOException e) {
            throw new NonFatalRemoteException("Cannot upload " + file.getFullPath(), e);
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public RemoteFile download(RemoteFile entry, File dest, ProgressListener progress) throws RemoteException {
        String p = canonical(entry.getFullPath());
        try {
            MegaApi api = api();
            MegaNode node = api.getNodeByPath(p);
            // A missing path or a folder gives null, and nothing is written to dest.
            if (node == null || !node.isFile()) return null;
            api.download(node, dest, progress == null ? null : progress::onProgress);
            return entry(p, node);
        } catch (IOException e) {
            throw new NonFatalRemoteException("Cannot download " + p, e);
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public void delete(String path) throws RemoteException {
        try {
            // Moves the node to the rubbish bin, where it can still be restored; deletePermanently
            // removes it instead.
            api().moveToRubbish(existing(path));
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    @Override
    public void deletePermanently(String path) throws RemoteException {
        try {
            api().remove(existing(path));
        } catch (MegaException e) {
            throw remoteException(e);
        }
    }

    /**
     * A missing path is an error here, unlike in the lookups, which return null.
     */
    private MegaNode existing(String path) throws RemoteException, MegaException {
        MegaNode node = api().getNodeByPath(canonical(path));
        if (node == null) throw new NonFatalRemoteException("Not found: " + path);
        return node;
    }

    @Override
    public String computeContentHash(UnifiedFile file) {
        // The result is "size:fingerprint", so a 2048-byte file gives "2048:" followed by its
        // fingerprint.
        long size = file.length();
        try (InputStream in = file.openInputStream()) {
            // Uses the client directly, without api(), so no session is resumed; an I/O failure is
            // logged and gives null instead of an exception.
            return size + ":" + api.getFingerprint(in);
        } catch (IOException e) {
            Logger.warn("Cannot compute the content hash of {}", file.getFullPath(), e);
            return null;
        }
    }
}
