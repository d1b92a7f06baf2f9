package app.ui;

import com.cylenex.megasync.R;

/**
 * Storage types (StorageEntry.storageType) and the pictures that go with them.
 */
public final class Codes {
    private Codes() {
    }

    public static final int UNKNOWN_TYPE = 0;
    public static final int INTERNAL_TYPE = 1;
    public static final int SD_CARD_TYPE = 2;
    public static final int USB_TYPE = 3;

    public static final int SD_CARD_ICON = R.drawable.ic_sd_card;
    /** The SD card picture of the storage-access dialog on Android 10. */
    public static final int SD_CARD_ICON_Q = R.drawable.ic_sd_card_q;
    public static final int INTERNAL_STORAGE_ICON = R.drawable.ic_storage_internal;
    public static final int USB_ICON = R.drawable.ic_storage_usb;
}
