package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.ui.AppContextHolder;
import app.ui.AlertDialogBuilder;
import app.ui.StringResources;
import app.ui.pm;

public final class AppDialogs {

	public final static AppDialogs instance = new AppDialogs();

	private AppDialogs() {
	}

	// helper with default message
	public static void showErrorDialog$default(AppDialogs app, Activity activity, String errorMsg, int i, Object obj) {
		if ((i & 2) != 0) {
			errorMsg = null;
		}
		app.showErrorDialog(activity, errorMsg);
	}

	public final void showErrorDialog(Activity activity, String errorMsg) {
		pm.e(activity, "activity");
		// A null message falls back to the generic error string.
		if (errorMsg == null) {
			errorMsg = activity.getString(StringResources.defaultErrorMessage);
			pm.d(errorMsg, "getString(...)");
		}
		AlertDialogBuilder builder = new AlertDialogBuilder(activity)
			.setTitle(StringResources.errorDialogTitle)
			.setMessage(errorMsg)
			.setPositiveButton(StringResources.okLabel,
					(dialog, which) -> onRetryConfirmed(dialog, which)
			);

		builder.show();
	}

	private static final void onRetryConfirmed(DialogInterface dialog, int which) {
		SyncApp.Companion.onErrorDialogConfirmed();
	}

	public final String getSignInHint() {
		String hint = AppContextHolder.INSTANCE.getApp().getString(StringResources.signInHint);
		pm.d(hint, "getString(...)");
		return hint;
	}

	/**
	 * The activity class name comes from a string resource and is loaded reflectively. A missing
	 * class becomes an unchecked RuntimeException naming it.
	 */
	public final Class getLoginActivityClass() {
		String name = AppContextHolder.INSTANCE.getApp().getString(StringResources.loginActivityClassName);
		pm.d(name, "getString(...)");
		try {
			Class<?> cls = Class.forName(name);
			pm.b(cls);
			return cls;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Cannot create login activity " + name, e);
		}
	}

	public final String getSignUpHint() {
		String hint = AppContextHolder.INSTANCE.getApp().getString(StringResources.signUpHint);
		pm.d(hint, "getString(...)");
		return hint;
	}

	public final void openUpgradeScreen(Activity activity) {
		pm.e(activity, "activity");
		// Explicit intent, so only UpgradeActivity can receive it.
		Intent intent = new Intent(activity, UpgradeActivity.class);
		activity.startActivity(intent);
	}

	public final String getActionTitle() {
		String action = AppContextHolder.INSTANCE.getApp().getString(StringResources.actionTitle);
		pm.d(action, "getString(...)");
		return action;
	}

	public final String getCancelLabel() {
		String cancel = AppContextHolder.INSTANCE.getApp().getString(StringResources.cancelLabel);
		pm.d(cancel, "getString(...)");
		return cancel;
	}

	public final String getLockTitle() {
		String title = AppContextHolder.INSTANCE.getApp().getString(StringResources.lockTitle);
		pm.d(title, "getString(...)");
		return title;
	}

	public final String getLockSubtitle() {
		String subtitle = AppContextHolder.INSTANCE.getApp().getString(StringResources.lockSubtitle);
		pm.d(subtitle, "getString(...)");
		return subtitle;
	}

}
