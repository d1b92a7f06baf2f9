/*
 * Fills a FolderPairsFragment's fields from a Toothpick scope: inject looks each dependency up by
 * its class in the given scope and assigns it straight to the fragment's field.
 */
package com.cylenex.autosync.folderpair;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.SystemInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class FolderPairsFragment__MemberInjector implements MemberInjector<FolderPairsFragment> {
  @Override public void inject(FolderPairsFragment target, Scope scope) {
    // The fields are set one after another in this order, so if a lookup throws, the fields after
    // it stay unset.
    target.activity = scope.getInstance(Activity.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.settings = scope.getInstance(SyncSettings.class);
    target.syncState = scope.getInstance(SyncState.class);
  }
}
