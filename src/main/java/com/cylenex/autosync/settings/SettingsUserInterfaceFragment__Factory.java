/*
 * Toothpick factory for SettingsUserInterfaceFragment. createInstance builds the fragment with its
 * no-argument constructor and hands it to the member injector, which is created once with the
 * factory and reused for every instance, to fill context and activity. It then returns the
 * fragment. getTargetScope returns its argument, so injection draws on the scope the caller
 * passes.
 */
package com.cylenex.autosync.settings;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class SettingsUserInterfaceFragment__Factory implements Factory<SettingsUserInterfaceFragment> {
  private MemberInjector<SettingsUserInterfaceFragment> memberInjector = new SettingsUserInterfaceFragment__MemberInjector();

  @Override public SettingsUserInterfaceFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    SettingsUserInterfaceFragment settingsUserInterfaceFragment = new SettingsUserInterfaceFragment();
    // Must run before the fragment is returned, because onCreatePreferences reads context, and
    // both injected fields stay null until this call.
    memberInjector.inject(settingsUserInterfaceFragment, targetScope);
    return settingsUserInterfaceFragment;
  }

  /**
   * All flags are false, so each request makes a new instance, resolved in the caller's scope
   * unchanged.
   */
  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesReleasableAnnotation() {
    return false;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
