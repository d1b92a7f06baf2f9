package app.ui;

import java.util.List;

/**
 * The editions the owned purchases give (see {@link Purchases}).
 */
public final class Editions {
    private Editions() {
    }

    public static boolean hasNoAdsEdition() {
        return Purchases.list().contains("noads");
    }

    public static boolean hasProEdition() {
        return Purchases.list().contains("pro");
    }

    /** "ultimate_pro" is the ultimate upgrade sold to pro owners. */
    public static boolean hasUltimateEdition() {
        List<String> owned = Purchases.list();
        return owned.contains("ultimate") || owned.contains("ultimate_pro");
    }
}
