/*
 * Checks the shared SyncConditions object, which turns the autosync switch, battery state, network
 * type, roaming and Wi-Fi name into a status message and a yes or no for syncing a pair. setUp
 * saves one enabled pair on a signed-in account and reports a connected Wi-Fi network. The helpers
 * feed battery broadcasts through the app's receiver and set the emulated active network and Wi-Fi
 * connection. A null status message means nothing blocks autosync; otherwise the message names the
 * condition that blocks it. Preferences written mid-test change the result of the next check
 * without any further call.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.ui.AppContextHolder;
import app.ui.BatteryReceiver;
import com.cylenex.autosync.R;
import com.cylenex.autosync.TestCloud;

@RunWith(RobolectricTestRunner.class)
public class SyncConditionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * INSTANCE is a single object, so the tests change its inputs and the preferences instead of
     * building new conditions.
     */
    private final SyncConditions conditions = SyncConditions.INSTANCE;
    private FolderPair pair;

    @Before
    public void setUp() throws Exception {
        pair = new FolderPair(new TestCloud().signedIn("ann@example.com"));
        pair.setLocalFolder("/sdcard/DCIM");
        pair.setRemoteFolder("/DCIM");
        pair.setEnabled(true);
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        // Starting on Wi-Fi leaves only the switch and battery to decide in the first test.
        network(ConnectivityManager.TYPE_WIFI, 0, false);
    }

    @Test
    public void autosyncSwitchAndBatteryBlockOrAllowSync() {
        // Autosync starts switched off, and that is reported while the battery is also low.
        battery(false, 20);
        assertEquals(text(R.string.sync_status_autosync_disabled), conditions.getStatusMessage());
        assertFalse(conditions.isAutosyncAllowed());

        conditions.setAutosyncEnabled(true);
        assertEquals(text(R.string.sync_status_pending_battery_low), conditions.getStatusMessage());
        // The pair cannot sync while the low battery blocks.
        assertFalse(conditions.canSyncFolderPair(pair));

        battery(false, 50); // the minimum (50 by default) is inclusive
        assertNull(conditions.getStatusMessage());
        assertTrue(conditions.canSyncFolderPair(pair));

        // While charging, a 20% level no longer blocks.
        battery(true, 20);
        assertNull(conditions.getStatusMessage());
        assertTrue(conditions.isAutosyncAllowed());

        // With charging-only set, even 90% on battery blocks.
        AppContextHolder.INSTANCE.getPreferences().edit().putBoolean("PREF_AUTOSYNC_CHARGING_ONLY", true).commit();
        battery(false, 90);
        assertEquals(text(R.string.sync_status_pending_charging), conditions.getStatusMessage());
        assertFalse(conditions.canSyncFolderPair(pair));
    }

    @Test
    public void networkTypeAndWifiAllowlistBlockOrAllowSync() {
        conditions.setAutosyncEnabled(true);
        battery(true, 80);

        // Mobile data blocks under the default network setting, which asks for Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
        assertEquals(text(R.string.sync_status_pending_wifi_required), conditions.getStatusMessage());
        assertFalse(conditions.canSyncFolderPair(pair));

        // The value any lets mobile networks through.
        AppContextHolder.INSTANCE.getPreferences().edit().putString("PREF_AUTOSYNC_NETWORKS", "any").commit();
        assertNull(conditions.getStatusMessage());
        assertTrue(conditions.canSyncFolderPair(pair));

        // Roaming blocks even when any network is allowed.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertEquals(text(R.string.sync_status_pending_roaming_blocked), conditions.getStatusMessage());
        assertFalse(conditions.canSyncFolderPair(pair));

        // With no active network, canSyncFolderPair says no while canSyncFolderPairNow still says
        // yes for the same pair.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(text(R.string.sync_status_pending_no_network), conditions.getStatusMessage());
        assertFalse(conditions.canSyncFolderPair(pair));
        assertTrue(conditions.canSyncFolderPairNow(pair));

        // An allowlist limits Wi-Fi syncing to the listed network names.
        AppContextHolder.INSTANCE.getPreferences().edit()
                .putStringSet("PREF_AUTOSYNC_WIFI_ALLOWLIST", Collections.singleton("HomeNet")).commit();
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        ssid("HomeNet");
        assertNull(conditions.getStatusMessage());
        assertTrue(conditions.canSyncFolderPair(pair));
        // A network name outside the allowlist blocks with its own message.
        ssid("Cafe");
        assertEquals(text(R.string.sync_status_pending_wifi_ssid), conditions.getStatusMessage());
        assertFalse(conditions.canSyncFolderPair(pair));
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** A battery change as Android broadcasts it, through the app's receiver. */
    private void battery(boolean plugged, int percent) {
        // Level is twice the percent on a scale of 200, so a correct reading must divide level by
        // scale: 50 percent arrives as 100 of 200.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent * 2)
                .putExtra(BatteryManager.EXTRA_SCALE, 200);
        // onReceive is called directly, with no real broadcast; it updates the battery state that
        // the following checks see.
        new BatteryReceiver().onReceive(app, intent);
    }

    private void network(int type, int subtype, boolean roaming) {
        // A connected network of the given type and subtype, which the next lines make the active
        // network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void ssid(String name) {
        // A Wi-Fi connection with the given network name, set as the Wi-Fi service's current
        // connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
