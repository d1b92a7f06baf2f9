/*
 * Assigns the SystemInfo instance from the given Toothpick scope to SyncLogFragment's systemInfo
 * field, the only field this injector fills.
 */
package com.cylenex.autosync.synclog;

import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncLogFragment__MemberInjector implements MemberInjector<SyncLogFragment> {
  @Override public void inject(SyncLogFragment target, Scope scope) {
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
