/*
 * Decides when to prompt about an app update and how long to back off after each refusal. The
 * update facts come from AppUpdateState, which may be absent; then every check answers false or
 * null. Refusals are kept in the private app_update SharedPreferences as the refused version, a
 * refusal count and the time to ask again. recordUpdateDeclined writes these and isUpdatePromptDue
 * reads them, and a new version restarts the count. isUpdateNewer compares the installed version
 * name with the latest one segment by segment through the nested VersionNumber.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cylenex.autosync.util.SystemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.text.Regex;

import app.ui.AppContextHolder;
import app.ui.Logger;

public final class AppUpdateChecker {

	public static final AppUpdateChecker instance = new AppUpdateChecker();

	private AppUpdateChecker() {
	}

	/**
	 * Every read and write goes through this preferences file, so the keys version, askDeclined
	 * and askAgainAfter stay together.
	 */
	private SharedPreferences getPrefs() {
		Context context = AppContextHolder.INSTANCE.getApp();
		return context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
	}

	public final boolean isUpdatePromptDue() {
		String latestVersion = getLatestVersion();
		if (latestVersion == null) return false;
		// A latest version that differs from the last refused one is always due, whatever the
		// stored time says.
		if (!TextUtils.equals(latestVersion, getPrefs().getString("version", null))) return true;
		long askAgain = getPrefs().getLong("askAgainAfter", 0L);
		// A stored -1 means never ask again. A missing time reads as 0, which is already past, so
		// the prompt is due.
		return askAgain >= 0 && System.currentTimeMillis() > askAgain;
	}

	public final void recordUpdateDeclined() {
		String latestVersion = getLatestVersion();
		if (latestVersion == null) return;

		int askDeclined;
		String prevVersion = getPrefs().getString("version", null);
		// Another refusal of the same version continues its count. If no count is stored, the
		// default of 1 makes this refusal count as the second.
		if (TextUtils.equals(latestVersion, prevVersion)) {
			askDeclined = getPrefs().getInt("askDeclined", 1);
		} else {
			// on new update, clear askDeclined counter
			askDeclined = 0;
			getPrefs().edit().putString("version", latestVersion).apply();
		}

		askDeclined += 1;
		getPrefs().edit().putInt("askDeclined", askDeclined).apply();

		// do not prompt user to update again for a while
		long askAgainAfter;
		TimeUnit timeUnit = TimeUnit.DAYS;
		// First refusal waits 1 day and second waits 5 days. Third and later store -1, so
		// isUpdatePromptDue stays false for this version. For example, a second refusal at time t
		// stores t plus 432,000,000 ms.
		switch (askDeclined) {
		case 1:
			askAgainAfter = System.currentTimeMillis() + timeUnit.toMillis(1);
			Logger.info("Ask user to update to {} again in 1 day", latestVersion);
			break;
		case 2:
			askAgainAfter = System.currentTimeMillis() + timeUnit.toMillis(5);
			Logger.info("Ask user to update to {} again in 5 day", latestVersion);
			break;
		default:
			askAgainAfter = -1;
			Logger.info("Never ask user to update to {} again", latestVersion);
		}
		getPrefs().edit().putLong("askAgainAfter", askAgainAfter).apply();
	}

	public final boolean isUpdateAvailable() {
		AppUpdateState updateState = AppUpdateState.getInstance();
		return updateState != null && updateState.isAvailable();
	}

	public final String getLatestVersion() {
		AppUpdateState updateState = AppUpdateState.getInstance();
		return updateState != null ? updateState.getVersion() : null;
	}

	public final boolean isUpdateRequired() {
		AppUpdateState updateState = AppUpdateState.getInstance();
		return updateState != null && updateState.isRequired();
	}

	public final boolean isUpdateNewer() {
		String latestVersion = getLatestVersion();
		if (latestVersion == null) return false;
		String currentVersion = SystemInfo.Companion.getInstance().getVersionName();
		// Identical strings count as not newer before any parsing.
		if (latestVersion.equals(currentVersion)) return false;

		// A missing current version name becomes an empty string, which compares as all zeros. Any
		// latest version with a nonzero segment then counts as newer.
		VersionNumber currentNumber = new VersionNumber(currentVersion == null ? "" : currentVersion);
		VersionNumber latestNumber = new VersionNumber(latestVersion);
		return currentNumber.compareVersions(latestNumber) < 0;
	}

	private static final class VersionNumber implements Comparable<VersionNumber> {

		private String version;

		public VersionNumber(String version) {
			this.version = version;
			// Every character other than a digit or dot is dropped, so v2.4.1-beta becomes 2.4.1.
			// A result that is still not dot-separated numbers, such as an empty string or 1..2,
			// is only logged and is kept as it is.
			String execute = new Regex("[^0-9.]").replace(version, "");
			Regex regex = new Regex("[0-9]+(\\.[0-9]+)*");
			if (!regex.matches(execute)) {
				Logger.warn("Invalid version format: " + execute);
			}
			this.version = execute;
		}

		public final int compareVersions(VersionNumber version) {
			ArrayList<String> parts1 = new ArrayList<>(Arrays.asList(
					new Regex("\\.").split(this.version, 0).toArray(new String[0])));
			ArrayList<String> parts2 = new ArrayList<>(Arrays.asList(
					new Regex("\\.").split(version.version, 0).toArray(new String[0])));

			// The shorter version is padded with zero segments, so 1.2 equals 1.2.0. Segments
			// compare as integers, so 1.10 is greater than 1.9.
			int maxLength = Math.max(parts1.size(), parts2.size());

			for (int i = 0; i < maxLength; i++) {
				// An empty segment ("unknown" strips to "", or a doubled dot) counts as 0.
				int p1 = i < parts1.size() && !parts1.get(i).isEmpty() ? Integer.parseInt(parts1.get(i)) : 0;
				int p2 = i < parts2.size() && !parts2.get(i).isEmpty() ? Integer.parseInt(parts2.get(i)) : 0;

				if (p1 < p2) return -1;
				if (p1 > p2) return 1;
			}
			return 0;
		}

		@Override
		public int compareTo(VersionNumber version) {
			return compareVersions(version);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || !VersionNumber.class.equals(other.getClass())) {
				return false;
			}
			VersionNumber v = (VersionNumber) other;
			return this.compareVersions(v) == 0;
		}

		@Override
		public int hashCode() {
			return version.hashCode();
		}

	}

}
