package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.autosync.sync.remote.NonFatalRemoteException;

import androidx.documentfile.provider.DocumentFile;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file abstraction that handles both java.io.File and DocumentFile (SAF) backends.
 *
 * Paths that need SAF are accessed through DocFile instances, which are cached
 * by path so the same DocFile is returned for repeated lookups.
 */
public final class UnifiedFile {

    // ── Resolver singleton ───────────────────────────────────────────────
    public static final Resolver resolver = new Resolver();

    private static final ConcurrentHashMap<String, DocumentFile> docCache = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, DocumentFile> getCache() {
        return docCache;
    }

    // ── Primary constructors ─────────────────────────────────────────────

    public UnifiedFile(@NotNull String path) {
        this(new File(path));
    }

    /**
     * Create a UnifiedFile from a java File. If the path needs SAF, the letter
     * case of its segments is matched to the existing folders.
     */
    public UnifiedFile(@NotNull File javaFile) {
        // SAF paths that java.io can read keep a File for reads and queries. Writes and directory
        // creation still go through DocFile (see mkdirs and openOutputStream).
        if (resolver.checkNeedsSaf(javaFile.getPath())) {
            // For paths java.io can't read, file stays null and every query falls back to
            // resolveDocFile.
            if (resolver.checkAccessDenied(javaFile.getPath())) {
                // Path that java.io can't read (e.g. Android/data): use DocFile only
                this.path = javaFile.getPath();
                this.file = null;
            } else {
                // Readable through java.io; writes go through DocFile (SAF)
                File resolved = resolveCaseInsensitive(javaFile);
                this.file = resolved;
                this.path = resolved.getPath();
            }
        } else {
            this.path = javaFile.getPath();
            this.file = javaFile;
        }
        this.docFile = null;
    }

    /**
     * Resolve a File by matching each existing path segment case-insensitively.
     * Stops case correction once it hits a segment that doesn't exist on disk.
     */
    @NotNull
    private static File resolveCaseInsensitive(@NotNull File file) {
        // Example: with "/storage/abc/Music" on disk, "/storage/ABC/music/new/x" becomes
        // "/storage/abc/Music/new/x". "new" is not found, so it and every later segment keep their
        // given case.
        File current = new File("/");
        String absPath = file.getAbsolutePath();
        // Kotlin's split keeps trailing empty strings, unlike String.split, so the loop below
        // trims them. The leading "/" is cut first so the first segment is not empty.
        List<String> parts = new Regex("/").split(absPath.substring(1), 0);
        // drop trailing empty segments
        int count = parts.size();
        while (count > 0 && parts.get(count - 1).isEmpty()) {
            count--;
        }
        boolean desynced = false;
        for (String part : parts.subList(0, count)) {
            // Once a segment is missing, nothing below it can be listed, so the rest is appended
            // unchanged.
            if (desynced) {
                current = new File(current, part);
                continue;
            }
            // list returns null when current is not a readable directory; that is handled like no
            // match. With several matches, the first one list returns is used.
            String[] children = current.list((dir, name) -> name.equalsIgnoreCase(part));
            if (children != null && children.length > 0) {
                current = new File(current, children[0]);
            } else {
                current = new File(current, part);
                desynced = true;
            }
        }
        return current;
    }

    // ── Private constructors ─────────────────────────────────────────────

    private UnifiedFile(@NotNull String path, @Nullable File file) {
        this.path = path;
        this.file = file;
        this.docFile = null;
    }

    private UnifiedFile(@NotNull String path, @NotNull DocumentFile docFile) {
        this.path = path;
        this.docFile = docFile;
        // Constructing with a DocFile also caches it under this path, so later lookups of the path
        // skip the tree walk.
        if (docFile != null) {
            resolver.putCache(path, docFile);
        }
        // Only create java.io.File if the path is not a restricted path
        this.file = resolver.checkAccessDenied(path) ? null : new File(path);
    }

    // ── Fields ───────────────────────────────────────────────────────────

    private final File file;
    @NotNull
    private final String path;
    private DocumentFile docFile;
    private Boolean cachedIsDirectory;
    private Boolean cachedIsFile;
    private boolean lookupFailed;

    // ── DocFile resolution (lazy) ────────────────────────────────────────

    /**
     * Lazily resolve the DocFile for this path, only when the path needs SAF.
     */
    @Nullable
    private DocumentFile resolveDocFile() {
        // A failed lookup is remembered, so later calls return null without rescanning the tree.
        // Only openOutputStream clears this flag, after it creates the document.
        if (docFile != null) return docFile;
        if (lookupFailed) return null;
        if (!resolver.checkNeedsSaf(path)) return null;

        docFile = resolver.findDocFile(path);
        lookupFailed = (docFile == null);
        if (docFile != null) {
            resolver.putCache(path, docFile);
        }
        return docFile;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Public API — mirrors java.io.File methods
    // ══════════════════════════════════════════════════════════════════════

    // ── File property queries ────────────────────────────────────────────

    /**
     * Returns the path of this file.
     */
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Returns the file name.
     */
    @NotNull
    public String getName() {
        return new File(path).getName();
    }

    /**
     * Returns the parent directory path (fast, no file-system access).
     */
    @NotNull
    public String getParentPath() {
        // Throws NullPointerException for a path with no parent, such as "/".
        return file != null
                ? Objects.requireNonNull(file.getParent())
                : Objects.requireNonNull(new File(path).getParent());
    }

    /**
     * Returns the parent UnifiedFile (fast, no file-system access when java.io.File is available).
     */
    @NotNull
    public UnifiedFile getParent() {
        if (file != null) {
            File parentFile = Objects.requireNonNull(file.getParentFile());
            return new UnifiedFile(parentFile.getPath(), parentFile);
        } else if (docFile != null) {
            DocumentFile parentDoc = Objects.requireNonNull(docFile.getParentFile());
            return new UnifiedFile(Objects.requireNonNull(new File(path).getParent()), parentDoc);
        } else {
            return new UnifiedFile(Objects.requireNonNull(new File(path).getParent()));
        }
    }

    /**
     * Returns the path of this file.
     */
    @NotNull
    public String getFullPath() {
        return path;
    }


    /**
     * Tests whether this file is a directory.
     */
    public boolean isDirectory() {
        // The answer is cached on first call and never refreshed. A call made before a create or
        // delete keeps its earlier value on this instance.
        if (cachedIsDirectory == null) {
            if (file != null) {
                cachedIsDirectory = file.isDirectory();
            } else if (resolveDocFile() != null) {
                // The second call returns the docFile field set by the first, so there is no
                // second lookup.
                cachedIsDirectory = resolveDocFile().isDirectory();
            } else {
                cachedIsDirectory = false;
            }
        }
        return cachedIsDirectory;
    }

    /**
     * Tests whether this file is a regular file.
     */
    public boolean isFile() {
        if (cachedIsFile == null) {
            if (file != null) {
                cachedIsFile = file.isFile();
            } else if (resolveDocFile() != null) {
                cachedIsFile = resolveDocFile().isFile();
            } else {
                cachedIsFile = false;
            }
        }
        return cachedIsFile;
    }

    /**
     * Tests whether this file is hidden (name starts with ".").
     */
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    /**
     * Returns the time this file was last modified.
     */
    public long lastModified() {
        // 0 when neither backend resolves. length() returns -1 in that case.
        if (file != null) return file.lastModified();
        if (resolveDocFile() != null) return resolveDocFile().lastModified();
        return 0;
    }

    /**
     * Returns the length of this file in bytes.
     */
    public long length() {
        if (file != null) return file.length();
        if (resolveDocFile() != null) return resolveDocFile().length();
        return -1;
    }

    // ── File listing ─────────────────────────────────────────────────────

    /**
     * Returns an array of {@code UnifiedFile} objects denoting the files
     * in the directory denoted by this file.
     *
     * @param filter An optional {@link UnifiedFileFilter} to apply on the returned list, may be
     *               null.
     * @return An array of {@code UnifiedFile} objects, or null if this file
     *         is not a directory or an I/O error occurred.
     */
    public UnifiedFile @Nullable [] listFiles(@Nullable UnifiedFileFilter filter) {
        if (!isDirectory()) return null;

        if (file != null) {
            File[] children = file.listFiles();
            if (children == null) return null;
            ArrayList<UnifiedFile> result = new ArrayList<>();
            for (File child : children) {
                // Child paths are built from this instance's path, not child.getPath(), so they
                // keep its letter case. The private constructor skips SAF checks and case
                // correction.
                String childPath = path + "/" + child.getName();
                UnifiedFile ud = new UnifiedFile(childPath, child);
                // A name that is not NFC-normalized is only logged. The child is still listed.
                if (!Normalizer.isNormalized(child.getName(), Normalizer.Form.NFC)) {
                    Logger.warn("Local filename is not NFC-normalized: {}", child.getPath());
                }
                if (filter == null || filter.accept(ud)) {
                    result.add(ud);
                }
            }
            return result.toArray(new UnifiedFile[0]);
        }

        if (resolveDocFile() != null) {
            DocumentFile[] children = resolveDocFile().listFiles();
            ArrayList<UnifiedFile> result = new ArrayList<>();
            for (DocumentFile df : children) {
                String childPath = path + "/" + df.getName();
                // Each child's DocFile is cached under childPath by this constructor.
                UnifiedFile childObj = new UnifiedFile(childPath, df);
                if (filter == null || filter.accept(childObj)) {
                    result.add(childObj);
                }
            }
            return result.toArray(new UnifiedFile[0]);
        }

        return null;
    }

    // ── File operations ──────────────────────────────────────────────────

    /**
     * Tests whether the file denoted by this abstract pathname exists.
     */
    public boolean exists() {
        if (file != null) return file.exists();
        if (resolveDocFile() != null) return resolveDocFile().exists();
        return false;
    }

    /**
     * Creates the directory named by this abstract pathname, including
     * any necessary but nonexistent parent directories.
     */
    public boolean mkdirs() {
        // An existing regular file at this path makes mkdirs fail rather than succeed.
        if (exists()) return isDirectory();

        // Use java.io.File when the path doesn't need SAF
        if (file != null && !resolver.checkNeedsSaf(path)) {
            return file.mkdirs();
        }

        // DocFile: resolve parent recursively, then create this dir.
        try {
            File localFile = new File(path);
            File parentFile = localFile.getParentFile();
            if (parentFile != null) {
                // The public constructor applies the SAF checks and case correction to each
                // ancestor. Recursion ends at the first existing ancestor or at the root.
                UnifiedFile parentUnifiedFile = new UnifiedFile(parentFile);
                if (parentUnifiedFile.exists()) {
                    if (!parentUnifiedFile.isDirectory()) return false;
                } else if (!parentUnifiedFile.mkdirs()) {
                    return false;
                }
            }

            return createDirectory();
        } catch (Exception e) {
            Logger.error("Can't mkdirs {}", path, e);
            return false;
        }
    }

    /**
     * Creates this directory through the DocFile of its parent.
     */
    private boolean createDirectory() {
        if (exists()) return isDirectory();

        File localFile = new File(path);
        File parentFile = localFile.getParentFile();
        if (parentFile == null) return false;
        DocumentFile parentDoc = resolver.findDocFile(parentFile.getPath());
        if (parentDoc == null) return false;
        // Names ending with "." are refused here; openOutputStream likewise fails when the
        // parent's name ends with ".".
        if (localFile.getName().endsWith(".")) {
            Logger.error("Refused to create a folder with name ending with a dot {}", localFile.getPath());
            return false;
        }
        // The result may be null; the exists() check below then decides the return value.
        docFile = parentDoc.createDirectory(localFile.getName());
        return (exists() && isDirectory());
    }

    /**
     * Creates a new, empty file named by this {@code UnifiedFile}'s pathname
     * if and only if a file with this name does not yet exist.
     *
     * @return true if the file was created, false if it already exists or can't be created.
     */
    public boolean createNewFile() {
        // The file is created by opening an output stream and closing it at once, leaving zero
        // bytes.
        if (exists()) return false;
        boolean result;
        try {
            OutputStream fos = openOutputStream();
            fos.close();
            result = true;
        } catch (Exception e) {
            Logger.error("Can't create new empty file {}", path, e);
            result = false;
        }
        return result;
    }

    /**
     * Deletes the file or directory denoted by this abstract pathname.
     * A non-empty directory is not deleted.
     */
    public boolean delete() {
        // A path that is already missing counts as deleted.
        if (!exists()) return true;

        // DocFile is preferred over java.io whenever it resolves, so deletes on SAF paths go
        // through SAF.
        DocumentFile deletable = resolveDocFile();
        if (deletable != null) {
            try {
                if (deletable.isDirectory() && deletable.listFiles().length > 0) {
                    return false;
                }
                // The deleted document leaves the cache, so one made again under the path is
                // looked up anew.
                boolean deleted = deletable.delete();
                if (deleted) docCache.remove(path);
                return deleted;
            } catch (Exception e) {
                Logger.error("Can't delete file {}", path, e);
                return false;
            }
        }

        return file != null && file.delete();
    }

    // ── File I/O ──────────────────────────────────────────────────────────

    /**
     * Returns an InputStream for reading this file's contents.
     *
     * @throws IOException  if the file cannot be opened for reading.
     */
    @NotNull
    public InputStream openInputStream() throws IOException {
        if (exists() && isDirectory()) {
            throw new IOException("File exists and is a directory.");
        }

        // Reads use java.io whenever a File exists, even on SAF paths.
        if (file != null) {
            return new FileInputStream(file);
        } else if (!exists()) {
            throw new IOException("DocumentFile for " + path + " does not exist");
        }

        try {
            Context context = AppContextHolder.INSTANCE.getAppContext();
            // file is null here and exists() was true, so resolveDocFile is non-null.
            InputStream input = context.getContentResolver().openInputStream(resolveDocFile().getUri());
            if (input == null) {
                throw new IOException("Can't open DocumentFile for read " + path);
            }
            return input;
        } catch (Exception e) {
            throw new IOException("Can't open DocumentFile for read " + path, e);
        }
    }

    /**
     * Returns an OutputStream for writing to this file.
     *
     * @throws IOException  if the file cannot be opened for writing.
     */
    @NotNull
    public OutputStream openOutputStream() throws IOException {
        if (exists() && isDirectory()) {
            throw new IOException("File exists and is a directory.");
        }

        OutputStream output;
        if (file != null && !resolver.checkNeedsSaf(path)) { // path doesn't need SAF
            output = new FileOutputStream(file);
        } else {
            try {
                File localFile = new File(path);
                File parentFile = Objects.requireNonNull(localFile.getParentFile());
                // A missing file is created as a document in its parent folder before the stream
                // is opened.
                if (!exists()) {
                    DocumentFile parentDoc = resolver.findDocFile(parentFile.getPath());
                    if (parentDoc == null) {
                        String parentFileName = parentFile.getName();
                        if (parentFileName.endsWith(".")) {
                            // This is thrown inside the try, so callers receive it only as the
                            // cause of the IOException below.
                            throw new NonFatalRemoteException("Can't create local folder " + parentFile.getPath());
                        }
                        throw new IOException("Can't find DocumentFile for " + parentFile.getPath());
                    } else {
                        docFile = DocFileCreator.INSTANCE.create(parentDoc, localFile.getName());
                        if (docFile == null) {
                            throw new IOException("Can't create DocumentFile " + localFile.getPath());
                        }
                        String absolutePath = localFile.getAbsolutePath();
                        // This entry is keyed by the absolute path, while other entries use the
                        // path as given. Both are the same only when path is absolute.
                        resolver.putCache(absolutePath, docFile);
                        lookupFailed = false;
                    }
                }
                // When exists() was true through java.io, docFile may still be null here. The SAF
                // lookup then runs, and a null result surfaces as the wrapped IOException.
                Uri uri = resolveDocFile().getUri();
                Logger.debug("Open for write: path={}, uri={}", path, uri);
                output = AppContextHolder.INSTANCE.getAppContext().getContentResolver().openOutputStream(uri);
                if (output == null) {
                    throw new IOException("Can't open DocumentFile for write " + path);
                }
                output = new PathOutputStream(path, output);
            } catch (Exception e) {
                throw new IOException("Can't open DocumentFile for write " + path, e);
            }
        }
        return output;
    }

    /**
     * Renames the file denoted by this {@code UnifiedFile} to the path
     * given by {@code newPath}.
     * <p>
     * With SAF, both source and target are relative to the
     * same SAF tree — the parent portion is ignored and only the
     * name part is used.
     *
     * @param newPath  the new pathname.
     * @return {@code true} if and only if the renaming succeeded.
     */
    public boolean renameTo(@NotNull String newPath) {
        // With SAF only the name changes and the file stays in its folder. This instance keeps the
        // old path; the cache entry for it goes, as its document now has the new name.
        if (resolveDocFile() != null) {
            boolean renamed = resolveDocFile().renameTo(new File(newPath).getName());
            if (renamed) docCache.remove(path);
            return renamed;
        }
        return file != null && file.renameTo(new File(newPath));
    }

    /**
     * Sets the last-modified time.
     *
     * @param time  new last-modified time in milliseconds since 1970
     * @return true if the operation succeeded
     */
    public boolean setLastModified(long time) {
        // Only java.io can set the time, so DocFile-only paths always return false.
        return file != null && file.setLastModified(time);
    }

    public boolean canRead() {
        return file != null ? file.canRead() : resolveDocFile() != null && resolveDocFile().canRead();
    }

    // ── The same members under the names some callers use ───────────────

    @NotNull
    public String getAbsolutePath() {
        return path;
    }

    public long getLength() {
        return length();
    }

    public long getLastModified() {
        return lastModified();
    }

    public boolean getExists() {
        return exists();
    }

    @NotNull
    public UnifiedFile parentFile() {
        return getParent();
    }

    public UnifiedFile @Nullable [] listFiles() {
        return listFiles(null);
    }

    public UnifiedFile @Nullable [] listFilesFiltered(@Nullable UnifiedFileFilter filter) {
        return listFiles(filter);
    }

    /** The path as shown to the user, with the volume named: "[SD card]/Music". */
    public String getDisplayPath() {
        return StorageUtils.abbreviatePath(path);
    }

    public static final class Resolver {
        private Resolver() {}

        private void putCache(String path, DocumentFile docFile) {
            docCache.put(path, docFile);
        }

        private DocumentFile getCachedDocFile(String path) {
            return docCache.get(path);
        }

        /**
         * Keys are matched in three ways, first hit wins: exact path, path plus "/", or a
         * case-insensitive prefix. The last two drop one trailing character, so they assume keys
         * end in "/". Example: key "/storage/X/" with path "/storage/X/a/b" gives pathOfUri
         * "/storage/X" and suffix "a/b".
         */
        private DocumentFile findDocFile(String path) {
            SyncSettings settings = SyncSettings.Companion.getInstance();
            String pathOfUri = null;

            for (String safPath : settings.getSafFolders().keySet()) {
                if (TextUtils.equals(path, safPath)) {
                    pathOfUri = safPath;
                    break;
                }
                if (TextUtils.equals(path + "/", safPath)) {
                    pathOfUri = safPath.substring(0, safPath.length() - "/".length());
                    break;
                }
                if (path.toLowerCase(Locale.getDefault()).startsWith(safPath.toLowerCase(Locale.getDefault()))) {
                    pathOfUri = safPath.substring(0, safPath.length() - "/".length());
                    break;
                }
            }
            if (pathOfUri == null) return null;

            Uri uri = settings.getSafUri(pathOfUri);
            if (uri == null) return null;
            // The prefix test above ignores case, but the path must still start with pathOfUri in
            // its exact case, or the lookup yields null.
            if (!path.startsWith(pathOfUri))
                return null;

            // The cache is read only after a SAF folder and its URI are found, so cached entries
            // for paths outside every SAF folder are never returned from here.
            DocumentFile cachedDocFile = getCachedDocFile(path);
            if (cachedDocFile != null) return cachedDocFile;

            DocumentFile root = DocumentFile.fromTreeUri(AppContextHolder.INSTANCE.getAppContext(), uri);
            //noinspection ConstantValue
            if (root == null) return null;
            if (Objects.equals(pathOfUri, path)) return root;

            String suffix = path.substring(pathOfUri.length() + "/".length());
            List<String> parts = new Regex("/").split(suffix, 0);
            // drop trailing empty segments
            int count = parts.size();
            while (count > 0 && parts.get(count - 1).isEmpty()) {
                count--;
            }
            DocumentFile current = root;
            for (String part : parts.subList(0, count)) {
                DocumentFile child = findChild(current, part);
                if (child == null) return null;
                current = child;
            }
            // Only the final node is cached. Intermediate folders are walked again by later
            // lookups unless they are cached elsewhere.
            putCache(path, current);
            return current;
        }

        private DocumentFile findChild(DocumentFile dir, String name) {
            for (DocumentFile child : dir.listFiles()) {
                if (StringsKt.equals(name, child.getName(), true)) {
                    return child;
                }
            }
            return null;
        }

        // Determine whether java.io can't read the path, so only SAF is used.
        // Path on Android/data or Android/obb, or an unreadable SAF folder
        private boolean checkAccessDenied(String path_) {
            // Android/data and Android/obb are denied only above API 29. Otherwise the first SAF
            // folder covering the path decides, by whether that folder itself is readable, not the
            // path.
            String path = path_.toLowerCase(Locale.getDefault());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String externalStorage = Environment.getExternalStorageDirectory().getPath();
                assert externalStorage != null;
                externalStorage = externalStorage.toLowerCase(Locale.getDefault());
                if (path.startsWith(externalStorage + "/android/data") ||
                        path.startsWith(externalStorage + "/android/obb")) {
                    return true;
                }
            }
            SyncSettings settings = SyncSettings.Companion.getInstance();
            for (String safPath : settings.getSafFolders().keySet()) {
                // All trailing slashes are removed, so "/storage/X//" becomes "/storage/X".
                // Appending "/" below keeps "/storage/X2" from matching "/storage/X".
                while (safPath.endsWith("/")) {
                    safPath = safPath.substring(0, safPath.length() - "/".length());
                }
                String lowerSafPath = safPath.toLowerCase(Locale.getDefault());
                if (TextUtils.equals(path, lowerSafPath) || path.startsWith(lowerSafPath + "/")) {
                    File f = new File(safPath);
                    return !f.canRead();
                }
            }
            return false;
        }

        // Determine if path needs to use SAF instead of normal File.
        // Path in a SAF folder, and path on Android/data or Android/obb above API 29
        private boolean checkNeedsSaf(String path_) {
            // Unlike checkAccessDenied, any covering SAF folder means SAF, even when java.io could
            // read it.
            String path = path_.toLowerCase(Locale.getDefault());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String externalStorage = Environment.getExternalStorageDirectory().getPath();
                assert externalStorage != null;
                externalStorage = externalStorage.toLowerCase(Locale.getDefault());
                if (path.startsWith(externalStorage + "/android/data") ||
                        path.startsWith(externalStorage + "/android/obb")) {
                    return true;
                }
            }

            SyncSettings settings = SyncSettings.Companion.getInstance();
            for (String safPath : settings.getSafFolders().keySet()) {
                while (safPath.endsWith("/")) {
                    safPath = safPath.substring(0, safPath.length() - "/".length());
                }
                safPath = safPath.toLowerCase(Locale.getDefault());
                if (TextUtils.equals(path, safPath) || path.startsWith(safPath + "/")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Clear the cache of DocFile.
         */
        public void clearCache() {
            docCache.clear();
        }

        // validate the SAF Uri list, remove obsolete items.
        public void validateSdCardMappings() {
            long startTime = System.currentTimeMillis();
            SyncSettings settings = SyncSettings.Companion.getInstance();
            Map<String, Uri> mounts = settings.getSafFolders();
            for (String localPath : mounts.keySet()) {
                File path = new File(localPath);
                // A folder that is missing now may only be unmounted, so its mapping is kept.
                if (!path.exists()) {
                    Logger.info("Folder does not exist, keep SAF URI for {}", path);
                    continue;
                }

                // check if SAF is needed
                File f = null;
                try {
                    f = new File(localPath, ".#appwrite.tst");
                    // If java.io can delete an existing probe or create a new one, the folder is
                    // writable without SAF and its mapping is dropped.
                    if ((f.exists() && f.delete()) || (!f.exists() && f.createNewFile())) {
                        Logger.info("SAF is not needed, remove {} => {}", localPath, mounts.get(localPath));
                        settings.removeSafFolder(localPath);
                    }
                } catch (IOException e) {
                    // expected if SAF is needed
                    Logger.info("Can't create test file with java.io, SAF is needed for {}", localPath, e);
                } finally {
                    // Removes the probe this check created, whatever the outcome.
                    if (f != null && f.exists()) f.delete();
                }
            }

            Logger.info("validateSdCardUriMapping: {} ms", System.currentTimeMillis() - startTime);
        }
    }
}
