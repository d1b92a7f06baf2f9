/*
 * Checks small input helpers under Robolectric with an AppCompat-themed context: the MAC address
 * field's formatting, a list preference that saves its value as a long, WakeOnLan's address checks
 * and UInt's unsigned view of an int.
 */
package com.cylenex.autosync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.UInt;
import app.ui.WakeOnLan;

@RunWith(RobolectricTestRunner.class)
public class InputWidgetsTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat);

    @Test
    public void macAddressFieldFormatsTypedHexAndStopsAtTwelveDigits() {
        MacAddressEditText field = new MacAddressEditText(context, null);
        field.setText("A1b2");
        assertEquals("a1:b2:", field.getText().toString());
        field.setText("a1b2c3d4e5f6");
        assertEquals("a1:b2:c3:d4:e5:f6", field.getText().toString());
        field.getText().append("7");
        assertEquals("a1:b2:c3:d4:e5:f6", field.getText().toString());
    }

    @Test
    public void integerListPreferenceStoresLongAndRefusesText() {
        // Adding the preference to a screen of this manager ties it to the manager's shared
        // preferences. "42" is stored there as a long while getValue still returns text, and
        // "forty" leaves the stored 42 in place.
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        IntegerListPreference preference = new IntegerListPreference(context);
        preference.setKey("PREF_SYNC_LOG_AGE");
        screen.addPreference(preference);

        preference.setValue("42");
        assertEquals(42L, manager.getSharedPreferences().getLong("PREF_SYNC_LOG_AGE", 0));
        assertEquals("42", preference.getValue());

        preference.setValue("forty");
        assertEquals(42L, manager.getSharedPreferences().getLong("PREF_SYNC_LOG_AGE", 0));
    }

    @Test
    public void wakeOnLanChecksAddresses() {
        // Dashes and colons are both accepted between pairs, in either case. Five pairs or a
        // non-hex digit fail. For IP addresses, a part with a leading zero passes and 256 fails.
        assertTrue(WakeOnLan.INSTANCE.isValidMacAddress("AA-bb:cc:dd:ee:ff"));
        assertFalse(WakeOnLan.INSTANCE.isValidMacAddress("aa:bb:cc:dd:ee"));
        assertFalse(WakeOnLan.INSTANCE.isValidMacAddress("aa:bb:cc:dd:ee:fg"));
        assertTrue(WakeOnLan.INSTANCE.isValidIpAddress("192.168.010.255"));
        assertFalse(WakeOnLan.INSTANCE.isValidIpAddress("256.1.1.1"));
    }

    @Test
    public void unsignedIntComparesBitsAsUnsigned() {
        // boxImpl wraps the raw int bits, so -1 is read as 0xFFFFFFFF: it compares above 1 and
        // prints 4294967295.
        assertTrue(UInt.boxImpl(-1).compareTo(UInt.boxImpl(1)) > 0);
        assertEquals("4294967295", UInt.boxImpl(-1).toString());
    }
}
