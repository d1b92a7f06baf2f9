/*
 * Fills BaseActivity's settings field with the SyncSettings instance that the given Toothpick
 * scope provides.
 */
package com.cylenex.autosync.app;

import com.cylenex.autosync.sync.SyncSettings;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class BaseActivity__MemberInjector implements MemberInjector<BaseActivity> {
  @Override public void inject(BaseActivity target, Scope scope) {
    target.settings = scope.getInstance(SyncSettings.class);
  }
}
