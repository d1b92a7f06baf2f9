/*
 * Fills a MainActivity's dependency fields from a Toothpick scope. It hands the inherited fields
 * to BaseActivity's injector, then writes three scope lookups straight into the activity.
 */
package com.cylenex.autosync.app;

import android.content.SharedPreferences;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MainActivity__MemberInjector implements MemberInjector<MainActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override public void inject(MainActivity target, Scope scope) {
    // BaseActivity's fields are injected first, before MainActivity's own fields are assigned.
    this.superMemberInjector.inject(target, scope);
    // Each lookup is keyed by class alone, with no name qualifier.
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.syncState = scope.getInstance(SyncState.class);
  }
}
