package app.ui;

import android.os.Environment;
import android.os.storage.StorageVolume;

/**
 * One storage volume of the device (internal storage, SD card, USB drive).
 */
public final class StorageEntry {
    private final boolean primary;
    private final boolean removable;
    private String state;
    private final VolumeLocation location;

    public StorageEntry(boolean isPrimary, boolean isRemovable, String state, VolumeLocation location) {
        this.primary = isPrimary;
        this.removable = isRemovable;
        this.state = state;
        this.location = location;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void setMounted(boolean mounted) {
        state = mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
    }

    public String getDescription() {
        return location.getDescription();
    }

    /** Mount path of the volume, or null when unknown. */
    public String path() {
        return location.getPath();
    }

    /** Name shown for the volume. */
    public String label() {
        return location.getDescription();
    }

    /** The volume's UUID ("internal" for the internal storage); null when it has none. */
    public String id() {
        Object tag = location.getTag();
        if (tag instanceof StorageVolume) {
            return ((StorageVolume) tag).getUuid();
        }
        return tag instanceof String ? (String) tag : null;
    }

    /** One of the Codes storage types. */
    public int storageType() {
        Object tag = location.getTag();
        if (primary || "internal".equals(tag)) {
            return Codes.INTERNAL_TYPE;
        }
        if (tag instanceof StorageVolume) {
            // A removable volume the system lists as storage is an SD card.
            return removable ? Codes.SD_CARD_TYPE : Codes.UNKNOWN_TYPE;
        }
        // Volumes found on USB disks are tagged with their file system UUID.
        return tag instanceof String ? Codes.USB_TYPE : Codes.UNKNOWN_TYPE;
    }
}
