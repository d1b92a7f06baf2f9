/*
 * Fills a SyncEventFragment's settings and systemInfo fields with the SyncSettings and SystemInfo
 * instances that the given Toothpick scope provides.
 */
package com.cylenex.autosync.syncevent;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncEventFragment__MemberInjector implements MemberInjector<SyncEventFragment> {
  @Override public void inject(SyncEventFragment target, Scope scope) {
    target.settings = scope.getInstance(SyncSettings.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
  }
}
