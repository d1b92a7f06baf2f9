package app.ui;

/**
 * A file or folder in the cloud storage, as a remote connection (RemoteApi) lists it. Paths are
 * "/"-rooted; the parent path has no trailing slash except for the root "/". Sizes are in bytes
 * (0 for folders), times in milliseconds.
 */
public abstract class RemoteFile {
    public abstract String getName();

    /** Modification time in milliseconds. */
    public abstract long getModified();

    public abstract String getThumbnailUrl();

    public abstract String getParentPath();

    public abstract String getFullPath();

    public abstract long getSize();

    public abstract boolean isFolder();

    /**
     * The provider's hash of the content, compared ignoring case with
     * RemoteApi.computeContentHash of a local file; null when the provider gives none.
     */
    public String getContentHash() {
        return null;
    }

    /** False when the provider may report a larger size than the bytes stored. */
    public boolean getHasExactSize() {
        return true;
    }

    /** Of several entries with the same name, the one with the highest version counts. */
    public long getVersion() {
        return 0;
    }

    public final String getPath() {
        return getFullPath();
    }

    // The same members in the method form that part of the engine calls.

    public final String path() {
        return getFullPath();
    }

    public final String name() {
        return getName();
    }

    public final String parentPath() {
        return getParentPath();
    }

    public final long size() {
        return getSize();
    }

    public final long lastModified() {
        return getModified();
    }

    public final String contentHash() {
        return getContentHash();
    }

    public final boolean hasExactSize() {
        return getHasExactSize();
    }
}
