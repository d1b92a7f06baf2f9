/*
 * Toothpick factory that creates a SettingsBackupFragment with its no-argument constructor and
 * then injects its fields. getTargetScope returns its argument, so injection uses whatever scope
 * the caller passes.
 */
package com.cylenex.autosync.settings;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class SettingsBackupFragment__Factory implements Factory<SettingsBackupFragment> {
  private MemberInjector<SettingsBackupFragment> memberInjector = new SettingsBackupFragment__MemberInjector();

  @Override public SettingsBackupFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    SettingsBackupFragment settingsBackupFragment = new SettingsBackupFragment();
    // Injection runs before the instance is returned, so the activity field is already set when
    // the fragment is used.
    memberInjector.inject(settingsBackupFragment, targetScope);
    return settingsBackupFragment;
  }

  /**
   * Both annotation flags are false, so the instance is not bound to a scope and a new fragment is
   * made for each request.
   */
  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
