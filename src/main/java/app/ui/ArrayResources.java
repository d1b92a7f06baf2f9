package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's array resources (R.array), as the code refers to them.
 */
public final class ArrayResources {
    private ArrayResources() {
    }
    public static final int networkTypeEntries = R.array.networkTypeEntries;
    public static final int batteryLevelEntries = R.array.batteryLevelEntries;
    public static final int batteryLevelValues = R.array.batteryLevelValues;
    public static final int sizeLimitEntries = R.array.sizeLimitEntries;
    public static final int sizeLimitValues = R.array.sizeLimitValues;
    public static final int waitBeforeDeleteEntries = R.array.waitBeforeDeleteEntries;
    public static final int requiredPermissions = R.array.requiredPermissions;
    public static final int syncMethodEntries = R.array.syncMethodEntries;
    public static final int syncMethodEntriesReadOnly = R.array.syncMethodEntriesReadOnly;
    public static final int tasker_actions = R.array.tasker_actions;
}
