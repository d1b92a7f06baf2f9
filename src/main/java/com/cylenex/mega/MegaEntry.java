/*
 * Wraps a node from the drive SDK as a RemoteFile whose plain fields are copied once at creation.
 * The companion builds either full entries, with path, name and a size-prefixed fingerprint, or
 * placeholders that keep only handle, size, time and type. The constructor is private, so the
 * static setters are how those fields get filled. Folders are told apart by the stored node type.
 */
package com.cylenex.mega;

import nz.pribenia.sdk.MegaNode;

import app.ui.RemoteFile;

public final class MegaEntry extends RemoteFile {
    /**
     * A single shared factory instance, which is the only way to make entries.
     */
    public static final Companion Companion = new Companion();

    private long size;
    private long modified;
    private String fingerprint;
    private long handle;
    private String name = "";
    private String parentPath = "";
    private int type;

    public static final class Companion {
        private Companion() {
        }

        public final MegaEntry fromNode(String parentPath, MegaNode node, String fingerprint) {
            MegaEntry entry = new MegaEntry();
            MegaEntry.setHandle(entry, node.getHandle());
            MegaEntry.setName(entry, node.getName());
            MegaEntry.setParentPath(entry, parentPath);
            // Folders and any other non-file nodes get size 0.
            MegaEntry.setSize(entry, node.isFile() ? node.getSize() : 0L);
            // The node time is multiplied by 1000, so 1700 becomes 1700000.
            MegaEntry.setModified(entry, node.getModificationTime() * 1000);
            MegaEntry.setType(entry, node.getType());
            if (node.isFile() && fingerprint != null) {
                // The size and fingerprint are joined, so a 2048-byte file with fingerprint "abc"
                // gets "2048:abc"; folders, and files without a fingerprint, get null.
                MegaEntry.setFingerprint(entry, node.getSize() + ":" + fingerprint);
            } else {
                MegaEntry.setFingerprint(entry, null);
            }
            // Incoming shares at the root get a prefix to keep their names apart
            if ("/".equals(parentPath) && node.isInShare()) {
                // The prefix comes from the current account and is joined to the name with a
                // colon, while entries under any other parent keep the node's own name.
                MegaEntry.setName(entry, MegaAccount.Companion.getCurrent().getAccountName() + ":" + entry.getName());
            }
            return entry;
        }

        /**
         * Placeholders have an empty name, an empty parent path and no hash, so getFullPath
         * returns "/" for them.
         */
        public final MegaEntry createPlaceholder(MegaNode node) {
            MegaEntry entry = new MegaEntry();
            MegaEntry.setName(entry, "");
            MegaEntry.setParentPath(entry, "");
            MegaEntry.setHandle(entry, node.getHandle());
            MegaEntry.setSize(entry, node.isFile() ? node.getSize() : 0L);
            MegaEntry.setModified(entry, node.getModificationTime() * 1000);
            MegaEntry.setType(entry, node.getType());
            MegaEntry.setFingerprint(entry, null);
            return entry;
        }
    }

    private MegaEntry() {
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getModified() {
        return this.modified;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getParentPath() {
        return this.parentPath;
    }

    @Override
    public String getFullPath() {
        // A slash is added only when the parent lacks one: parent "/" with name "a" gives "/a",
        // and parent "/docs" gives "/docs/a".
        return getParentPath().endsWith("/") ? getParentPath() + getName() : getParentPath() + "/" + getName();
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public boolean isFolder() {
        // The drive's root counts as a folder too; every other type is a file.
        return this.type == MegaNode.TYPE_FOLDER || this.type == MegaNode.TYPE_ROOT;
    }

    @Override
    public String getContentHash() {
        return this.fingerprint;
    }

    public final long getHandle() {
        return this.handle;
    }

    public static final void setFingerprint(MegaEntry entry, String fingerprint) {
        entry.fingerprint = fingerprint;
    }

    public static final void setName(MegaEntry entry, String name) {
        entry.name = name;
    }

    public static final void setHandle(MegaEntry entry, long handle) {
        entry.handle = handle;
    }

    public static final void setModified(MegaEntry entry, long modified) {
        entry.modified = modified;
    }

    public static final void setParentPath(MegaEntry entry, String parentPath) {
        entry.parentPath = parentPath;
    }

    public static final void setSize(MegaEntry entry, long size) {
        entry.size = size;
    }

    public static final void setType(MegaEntry entry, int type) {
        entry.type = type;
    }
}
