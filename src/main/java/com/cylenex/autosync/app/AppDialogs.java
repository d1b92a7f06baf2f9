/*
 * Gathers the app's user-facing dialogs, screen launches and string lookups behind one shared
 * instance. Dialog and launch methods need the caller's Activity or Context. The string getters
 * read resources through the application context held by AppContextHolder, so they work without a
 * screen. The error dialog reports its confirmation to SyncApp, the upgrade confirmation rebuilds
 * the calling activity, and the feature and connect prompts hand off to the upgrade and login
 * screens.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.util.Utils;
import com.cylenex.megasync.R;

import app.ui.AppContextHolder;

public final class AppDialogs {

	/**
	 * The one shared instance; the private constructor keeps any other from being made.
	 */
	public final static AppDialogs instance = new AppDialogs();

	private AppDialogs() {
	}

	public final void showErrorDialog(Activity activity, String errorMsg) {
		// A null message falls back to the generic error text from resources, so the dialog never
		// shows an empty body.
		if (errorMsg == null) {
			errorMsg = activity.getString(R.string.defaultErrorMessage);
		}
		// Only pressing OK forwards to SyncApp.Companion.onErrorDialogConfirmed; closing the
		// dialog any other way, such as with back, skips it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.errorDialogTitle)
			.setMessage(errorMsg)
			.setPositiveButton(R.string.okLabel,
					(dialog, which) -> onErrorDialogConfirmed(dialog, which)
			);

		builder.show();
	}

	private static final void onErrorDialogConfirmed(DialogInterface dialog, int which) {
		SyncApp.Companion.onErrorDialogConfirmed();
	}

	public final String getSignInHint() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.signInHint);
	}

	public final Class getLoginActivityClass() {
		// The login screen class is named in a string resource and loaded by reflection. A name
		// that does not resolve turns into an unchecked RuntimeException wrapping the
		// ClassNotFoundException.
		String name = AppContextHolder.INSTANCE.getApp().getString(R.string.loginActivityClassName);
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Cannot create login activity " + name, e);
		}
	}

	public final String getSignUpHint() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.signUpHint);
	}

	public final void openUpgradeScreen(Activity activity) {
		Intent intent = new Intent(activity, UpgradeActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * After a purchase: thanks the user, then builds the screen again for the new edition.
	 */
	public final void showUpgradeConfirmation(Activity activity, String message) {
		// The dialog cannot be cancelled, so OK, which recreates the activity, is the only way
		// out.
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.okLabel, (dialog, which) -> activity.recreate())
			.show();
	}

	/**
	 * The chosen option is not part of the user's edition: says so and offers the upgrade screen.
	 */
	public final void showFeatureNotAvailable(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setMessage(R.string.feature_not_available)
			.setNegativeButton(R.string.cancelLabel, null);
		// Starting the upgrade screen needs an Activity, so a plain Context gets only the cancel
		// button.
		if (context instanceof Activity) {
			builder.setPositiveButton(R.string.label_upgrade, (dialog, which) -> openUpgradeScreen((Activity) context));
		}
		builder.show();
	}

	/**
	 * No cloud account is connected: opens the login screen.
	 */
	public final void showConnectAccount(Activity activity) {
		activity.startActivity(new Intent(activity, getLoginActivityClass()));
	}

	public final String getHelpUrl() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.userGuideUrl);
	}

	public final void showHelp(Activity activity) {
		Utils.INSTANCE.openUrl(activity, getHelpUrl());
	}

	public final String getActionTitle() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.actionTitle);
	}

	public final String getCancelLabel() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.cancelLabel);
	}

	public final String getUpgradeInfoUrl() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.lockTitle);
	}

	public final String getLockSubtitle() {
		return AppContextHolder.INSTANCE.getApp().getString(R.string.lockSubtitle);
	}

}
