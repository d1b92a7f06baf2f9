/*
 * Fills the injected fields of a SettingsBackupFragment. Fields declared in SettingsBaseFragment
 * are filled first, then the activity is looked up by type in the scope.
 */
package com.cylenex.autosync.settings;

import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class SettingsBackupFragment__MemberInjector implements MemberInjector<SettingsBackupFragment> {
  private MemberInjector superMemberInjector = new SettingsBaseFragment__MemberInjector();

  @Override public void inject(SettingsBackupFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.activity = (android.app.Activity) scope.getInstance(android.app.Activity.class);

  }
}
