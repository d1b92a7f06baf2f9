/*
 * Fills the injected fields of an AbstractSettingsFilesAndFoldersFragment from a Toothpick scope.
 * The SettingsBaseFragment injector runs first, so the parent's fields are set before SystemInfo
 * and SyncSettings are taken from the same scope and assigned.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class AbstractSettingsFilesAndFoldersFragment__MemberInjector implements MemberInjector<AbstractSettingsFilesAndFoldersFragment> {
  private MemberInjector<SettingsBaseFragment> superMemberInjector = new SettingsBaseFragment__MemberInjector();

  @Override public void inject(AbstractSettingsFilesAndFoldersFragment target, Scope scope) {
    this.superMemberInjector.inject(target, scope);
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.settings = scope.getInstance(SyncSettings.class);
  }
}
