package com.cylenex.autosync.util;

/**
 * Tells whether the user has paid: any edition other than the free one, as SystemInfo derives it
 * from the purchases.
 */
public final class LicenseManager {
    private static final LicenseManager instance = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    public boolean isPaid() {
        return !"free".equals(SystemInfo.Companion.getInstance().getEdition());
    }
}
