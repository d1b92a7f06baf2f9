/*
 * Marks SyncService with WifiNameAccess through a final subclass that adds no behavior.
 */
package com.cylenex.autosync.app;

import tt.WifiNameAccess;

@WifiNameAccess
public final class SyncServiceWithWifiNameAccess extends SyncService {
}
