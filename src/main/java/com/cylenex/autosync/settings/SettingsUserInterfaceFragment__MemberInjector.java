/*
 * Fills the injected fields of a SettingsUserInterfaceFragment. The base-class injector first
 * fills the fields declared in SettingsBaseFragment, then context and activity are each looked up
 * by type in the given scope.
 */
package com.cylenex.autosync.settings;

import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class SettingsUserInterfaceFragment__MemberInjector implements MemberInjector<SettingsUserInterfaceFragment> {
  private MemberInjector superMemberInjector = new SettingsBaseFragment__MemberInjector();

  @Override public void inject(SettingsUserInterfaceFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.context = scope.getInstance(android.content.Context.class);
    target.activity = scope.getInstance(android.app.Activity.class);
  }
}
