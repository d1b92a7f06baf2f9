package app.ui;

import com.cylenex.autosync.sync.remote.RemoteException;

import java.io.File;
import java.util.List;

/**
 * The remote connection of an account: what the sync engine and the screens ask of the cloud
 * storage. Paths are "/"-rooted. A failure that concerns one file only is a
 * NonFatalRemoteException; a failed sign-in is an AuthRemoteException.
 */
public interface RemoteApi {
    /** Told the number of bytes transferred so far. */
    interface ProgressListener {
        void onProgress(long bytes);
    }

    RemoteAccount getAccount();

    /** The entry at exactly this path, or null. */
    RemoteFile getEntry(String path) throws RemoteException;

    /** The file at exactly this path; null when missing or a folder. */
    RemoteFile getFileEntry(String path) throws RemoteException;

    /** The folder at exactly this path; null when missing or a file. */
    RemoteFile getFolderEntry(String path) throws RemoteException;

    /** The file at this path, its names matched ignoring case as a listing is; null when none. */
    RemoteFile findFile(String path) throws RemoteException;

    /** The folder at this path, its names matched ignoring case as a listing is; null when none. */
    RemoteFile findFolder(String path) throws RemoteException;

    /** The entries of the folder (and of its subfolders when recursive); null when no such folder. */
    List<RemoteFile> listFolder(String path, boolean recursive) throws RemoteException;

    /** Creates the folder and any missing parent; returns it (also when it was there). */
    RemoteFile createFolder(String path) throws RemoteException;

    /**
     * Uploads the local file into the folder under its own name and modification time. sameContent,
     * when given, is a remote file known to hold the same content, which the service may copy
     * instead. A source that vanished is a RemoteException caused by FileNotFoundException.
     */
    RemoteFile upload(RemoteFile folder, UnifiedFile file, RemoteFile sameContent, ProgressListener progress)
            throws RemoteException;

    /** Downloads the file to dest; returns the entry, or null when it is no longer there. */
    RemoteFile download(RemoteFile entry, File dest, ProgressListener progress) throws RemoteException;

    /** Moves the file or folder to the trash. */
    void delete(String path) throws RemoteException;

    void deletePermanently(String path) throws RemoteException;

    /** The hash a remote copy of this local file would have (RemoteFile.getContentHash), or null. */
    String computeContentHash(UnifiedFile file);

    /** Called when the engine has finished a folder. */
    default void onFolderSynced(String path) {
    }

    /** The path as the screens show it. */
    default String toDisplayPath(String path) {
        return path;
    }

    // The same members under the names another part of the engine calls them by.

    default RemoteAccount account() {
        return getAccount();
    }

    default RemoteFile uploadFile(RemoteFile folder, UnifiedFile file, RemoteFile sameContent, ProgressListener progress)
            throws RemoteException {
        return upload(folder, file, sameContent, progress);
    }

    default String getContentHash(UnifiedFile file) {
        return computeContentHash(file);
    }
}
