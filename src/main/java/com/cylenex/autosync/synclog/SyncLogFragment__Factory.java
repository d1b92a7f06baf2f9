/*
 * Creates SyncLogFragment instances for Toothpick. createInstance builds the fragment with its
 * no-argument constructor and runs SyncLogFragment__MemberInjector on it in the given scope, so
 * systemInfo is set. Every flag method returns false and getTargetScope hands the scope back
 * unchanged, so no scoping, singleton or releasable behaviour is declared.
 */
package com.cylenex.autosync.synclog;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncLogFragment__Factory implements Factory<SyncLogFragment> {
  private MemberInjector<SyncLogFragment> memberInjector = new SyncLogFragment__MemberInjector();

  @Override public SyncLogFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    SyncLogFragment syncLogFragment = new SyncLogFragment();
    memberInjector.inject(syncLogFragment, targetScope);
    return syncLogFragment;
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

  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasSingletonAnnotation() {
    return false;
  }
}
