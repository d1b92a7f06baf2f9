package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The product ids the user owns ("noads", "pro", "ultimate", "ultimate_pro"), as the billing
 * side last reported them. Empty until it reports.
 */
public final class Purchases {
    private static volatile List<String> owned = Collections.emptyList();

    private Purchases() {
    }

    public static List<String> list() {
        return owned;
    }

    /** Called by the billing side with the product ids of the purchases it found. */
    public static void update(Collection<String> productIds) {
        owned = Collections.unmodifiableList(new ArrayList<>(productIds));
    }
}
