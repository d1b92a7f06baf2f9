/*
 * Sets a settings page's prefs field from a Toothpick scope, looked up by the SharedPreferences
 * class.
 */
package com.cylenex.autosync.settings;

import android.content.SharedPreferences;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsBaseFragment__MemberInjector implements MemberInjector<SettingsBaseFragment> {
  @Override public void inject(SettingsBaseFragment target, Scope scope) {
    target.prefs = scope.getInstance(SharedPreferences.class);
  }
}
