/*
 * Stores a list preference's chosen value as a long instead of a string and converts it back to
 * text on reading, so the list still works with strings. The summary is kept in a local field.
 * Values that don't parse are logged and not stored.
 */
package com.cylenex.autosync.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.ui.Logger;

public final class IntegerListPreference extends ListPreference {
    private CharSequence summary;

    public IntegerListPreference(Context context) {
        super(context);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Listeners are notified only when the summary really changes, null included, so setting
        // the same text twice does nothing.
        if ((summary == null && this.summary != null) || (summary != null && !summary.equals(this.summary))) {
            this.summary = summary;
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        return this.summary;
    }

    @Override
    protected boolean persistString(String value) {
        boolean persisted = false;
        try {
            // A value "5" is stored as the long 5, while non-numeric text logs a warning and
            // returns false.
            persisted = persistLong(Long.parseLong(value));
        } catch (NumberFormatException e) {
            Logger.warn("Can't persist preference value of {}, value={}", getKey(), value, e);
        }
        return persisted;
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        String value;
        try {
            // A null default reads as -1, so a missing value yields "-1", and an unparseable
            // default falls back to "-1" as well.
            value = String.valueOf(getPersistedLong(defaultValue != null ? Long.parseLong(defaultValue) : -1L));
        } catch (NumberFormatException e) {
            Logger.warn("Can't parse persisted preference value of {}, defaultValue={}", getKey(), defaultValue, e);
            value = "-1";
        }
        return value;
    }
}
