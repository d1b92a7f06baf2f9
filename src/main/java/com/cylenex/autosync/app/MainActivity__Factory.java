/*
 * Toothpick factory that builds a MainActivity with its no-argument constructor, then has
 * MainActivity__MemberInjector fill its members from the given scope, which getTargetScope returns
 * unchanged. Every annotation query answers false.
 */
package com.cylenex.autosync.app;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class MainActivity__Factory implements Factory<MainActivity> {
  private MemberInjector<MainActivity> memberInjector = new MainActivity__MemberInjector();
  @Override public MainActivity createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    MainActivity mainActivity = new MainActivity();
    memberInjector.inject(mainActivity, targetScope);
    return mainActivity;
  }
  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
  @Override public boolean hasReleasableAnnotation() {
    return false;
  }
  @Override public boolean hasScopeAnnotation() {
    return false;
  }
  @Override public boolean hasProvidesReleasableAnnotation() {
    return false;
  }
  @Override public boolean hasProvidesSingletonAnnotation() {
    return false;
  }
  @Override public boolean hasSingletonAnnotation() {
    return false;
  }
}
