/*
 * Walks the user through granting storage access before the app goes on. showPermissionDialog
 * explains the need, and its grant button runs requestStorageAccess. On Android 11 and later that
 * opens the all-files-access settings page. On Android 6 to 10 it asks for the runtime permissions
 * listed in the requiredPermissions array resource. The activity must pass its permission results
 * to onRequestPermissionsResult, which posts a PermissionGrantedEvent on the default EventBus when
 * all are granted, or opens app settings once a denial is permanent. Declining closes the
 * activity.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cylenex.megasync.R;
import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import app.ui.AppContextHolder;
import app.ui.Logger;
import app.ui.MessageDialog;

public final class PermissionHelper {

	public static final Companion companion = new Companion();
	private final Activity activity;
	/**
	 * Once set, later requests open the app settings page instead of the system permission prompt.
	 */
	private boolean deniedPermanently;

	public static final class PermissionGrantedEvent {
		public PermissionGrantedEvent() {
		}
	}

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	private final void requestStorageAccess() {
		int sdk = Build.VERSION.SDK_INT;
		// Below Android 6 permissions are granted at install time, so there is nothing to request.
		if (sdk < Build.VERSION_CODES.M) return;

		if (sdk >= Build.VERSION_CODES.R) {
			// With all-files access already held, this path returns without posting a
			// PermissionGrantedEvent.
			if (Environment.isExternalStorageManager()) return;

			try {
				Uri uri = Uri.parse("package:" + "com.cylenex.megasync");
				Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
						uri);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.warn("Can't request All Files Access permission", e);
				// A missing settings screen is logged and reported to Crashlytics, and the user
				// stays where they are without access.
				FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(e);
			}
		} else {
			String[] missing = Companion.getMissingPermissions(companion);
			if (missing.length == 0) {
				EventBus.getDefault().post(new PermissionGrantedEvent());
			} else if (this.deniedPermanently) {
				Utils.INSTANCE.openAppSettings();
			} else {
				// Request code 501 must match the check in onRequestPermissionsResult.
				this.activity.requestPermissions(missing, 501);
			}
		}
	}

	private static final void onGrantClicked(PermissionHelper helper, MessageDialog dlg, View view) {
		helper.requestStorageAccess();
		dlg.dismiss();
	}

	private static final void onDeclineClicked(MessageDialog dlg, PermissionHelper helper, View view) {
		dlg.dismiss();
		helper.activity.finish();
	}

	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == 501) {
			// Results for other request codes are ignored. The grant check reads the current
			// permission state again instead of relying on grantResults.
			if (companion.hasAllPermissions()) {
				EventBus.getDefault().post(new PermissionGrantedEvent());
			} else {
				int length = permissions.length;
				for (int i = 0; i < length; i++) {
					// Denied with no rationale to show means further requests are not shown.
					// The flag stays set for this helper's lifetime.
					if (grantResults[i] == PackageManager.PERMISSION_DENIED && !this.activity.shouldShowRequestPermissionRationale(permissions[i])) {
						this.deniedPermanently = true;
					}
				}
				if (this.deniedPermanently) {
					Utils.INSTANCE.openAppSettings();
				}
			}
		}
	}

	public final Dialog showPermissionDialog() {
		// Returns null without showing anything when access is already held, so callers must
		// handle a null dialog.
		if (companion.hasAllPermissions()) return null;

		MessageDialog dlg = new MessageDialog(this.activity);
		dlg.setMessage(R.string.storagePermissionMessage);
		dlg.setPositiveButton(R.string.okLabel,
				view -> onGrantClicked(this, dlg, view));
		dlg.setNegativeButton(R.string.declineLabel,
				view -> onDeclineClicked(dlg, this, view));
		dlg.show();
		return (Dialog) dlg;
	}

	public static final class Companion {

		private Companion() {
		}

		public static final String[] getMissingPermissions(Companion companion) {
			return companion.findMissingPermissions();
		}

		/**
		 * Keeps, in array order, each permission from the requiredPermissions resource that is not
		 * granted. An empty array yields an empty result.
		 */
		private final String[] findMissingPermissions() {
			Context context = AppContextHolder.INSTANCE.getApp();
			String[] permissions = context.getResources().getStringArray(R.array.requiredPermissions);

			ArrayList<String> missing = new ArrayList<>();
			for (String perm : permissions) {
				if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
					missing.add(perm);
				}
			}
			return missing.toArray(new String[0]);
		}

		public final boolean hasAllPermissions() {
			// From Android 11 only all-files access counts; older versions check the runtime
			// permission list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return Environment.isExternalStorageManager();
			} else {
				return findMissingPermissions().length == 0;
			}
		}

	}

}
