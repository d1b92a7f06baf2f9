// Stand-in for the cloud service SDK (not available here): a file or folder of the store, as
// MegaApi read it.
package nz.pribenia.sdk;

import java.io.File;

public class MegaNode {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;
    /** The top folder of the user's drive. */
    public static final int TYPE_ROOT = 2;

    private final long handle;
    private final String name;
    private final int type;
    private final long size;
    private final long modificationTime;
    final File file;

    MegaNode(long handle, String name, int type, File file) {
        this.handle = handle;
        this.name = name;
        this.type = type;
        this.file = file;
        this.size = type == TYPE_FILE ? file.length() : 0;
        this.modificationTime = file.lastModified() / 1000;
    }

    public long getHandle() {
        return handle;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isFile() {
        return type == TYPE_FILE;
    }

    public boolean isFolder() {
        return type != TYPE_FILE;
    }

    /** Bytes; 0 for folders. */
    public long getSize() {
        return size;
    }

    /** Seconds since 1970. */
    public long getModificationTime() {
        return modificationTime;
    }

    /** The store keeps no shares between users, so no node is an incoming share. */
    public boolean isInShare() {
        return false;
    }
}
