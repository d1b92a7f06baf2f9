package app.ui;

/**
 * Where a storage volume is found: its description, its mount path (may be null), and a tag
 * naming the volume (a StorageVolume, "internal", or a file system UUID).
 */
public final class VolumeLocation {
    private final String description;
    private final String path;
    private final Object tag;

    public VolumeLocation(String description, String path, Object tag) {
        this.description = description;
        this.path = path;
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public Object getTag() {
        return tag;
    }
}
