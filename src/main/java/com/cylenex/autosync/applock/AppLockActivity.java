package com.cylenex.autosync.applock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.sync.SyncSettings;

import java.util.concurrent.Executor;

import kotlin.text.g;

import app.ui.Aa;
import app.ui.AppLockBinding;
import app.ui.ConnectivityChecker;
import app.ui.KeyboardHelper;
import app.ui.R5;
import app.ui.StringResources;
import app.ui.lc;
import app.ui.pm;
import app.ui.r1;
import app.ui.st;

/**
 * Lock screen. Unlocking by PIN or biometrics finishes with result -1 (RESULT_OK); cancelling
 * leaves the default result.
 */
public final class AppLockActivity extends BaseActivity {

	public static final Companion companion = new Companion(null);
	private AppLockBinding binding;
	private boolean cancelable;

	public static final class Companion {

		private Companion() {
		}

		public Companion(lc marker) {
			this();
		}

	}

	/**
	 * Static accessors let the anonymous callbacks below reach private members.
	 */
	public static final void setErrorMessage(AppLockActivity activity, CharSequence sequence) {
		activity.showErrorMessage(sequence);
	}

	public static final AppLockBinding getBinding(AppLockActivity activity) {
		return activity.binding;
	}

	public static final boolean isCancelable(AppLockActivity activity) {
		return activity.cancelable;
	}

	public static final boolean checkPin(AppLockActivity activity) {
		return activity.verifyPin();
	}

	/**
	 * A null message hides the error (8 = GONE). The PIN field still gets focus and the keyboard
	 * either way.
	 */
	private final void showErrorMessage(CharSequence msg) {
		AppLockBinding activity = this.binding;
		AppLockBinding binding = null;
		if (activity == null) {
			pm.v("binding");
			activity = null;
		}
		activity.biometricErrorMessage.setText(msg);
		AppLockBinding bindingRef = this.binding;
		if (bindingRef == null) {
			pm.v("binding");
			bindingRef = null;
		}
		View biometricErrorMessage = bindingRef.biometricErrorMessage;
		pm.d(biometricErrorMessage, "biometricErrorMessage");
		biometricErrorMessage.setVisibility(msg != null ? 0 : 8);
		AppLockBinding bindingRef2 = this.binding;
		if (bindingRef2 == null) {
			pm.v("binding");
			bindingRef2 = null;
		}
		bindingRef2.pinCode.requestFocus();
		KeyboardHelper keyboard = KeyboardHelper.INSTANCE;
		AppLockBinding bindingRef3 = this.binding;
		if (bindingRef3 == null) {
			pm.v("binding");
		} else {
			binding = bindingRef3;
		}
		EditText editText = binding.pinCode;
		pm.d(editText, "pinCode");
		keyboard.showKeyboard(editText);
	}

	/**
	 * Biometric button handler: shows the biometric prompt again.
	 */
	private static final void onPinSubmitClickedStart(AppLockActivity this$0, View it) {
		pm.e(this$0, "this$0");
		this$0.startBiometricAuth();
	}

	private static final boolean onPinEditorAction(AppLockActivity this$0, TextView v, int actionId, KeyEvent event) {
		pm.e(this$0, "this$0");
		// Only action 6 (IME_ACTION_DONE) is consumed; other editor actions fall through to
		// default handling.
		if (actionId != 6) {
			return false;
		}
		this$0.showPinError();
		return true;
	}

	private static final void onPinSubmitClicked(AppLockActivity this$0, View it) {
		pm.e(this$0, "this$0");
		this$0.showPinError();
	}

	private final void startBiometricAuth() {
		Executor mainExecutor = Aa.getMainExecutor(this);
		pm.d(mainExecutor, "getMainExecutor(...)");
		// Errors and failed attempts only clear the message and leave PIN entry open. Success
		// marks the app unlocked and finishes with -1.
		R5 biometricPrompt = new R5(this, mainExecutor, new R5.a() {
			@Override
			public void a(int errorCode, CharSequence errString) {
				pm.e(errString, "errString");
				AppLockActivity.setErrorMessage(AppLockActivity.this, null);
			}

			@Override
			public void b() {
				AppLockActivity.setErrorMessage(AppLockActivity.this, null);
			}

			@Override
			public void c(R5.b result) {
				pm.e(result, "result");
				ConnectivityChecker.INSTANCE.markUnlocked();
				AppLockActivity.this.setResult(-1);
				AppLockActivity.this.finish();
			}
		});

		// Prompt title is the app name; the negative button text returns the user to PIN entry.
		R5.d promptInfo = new R5.d.a()
				.d(getAppLockTitle().getAppName())
				.c(getString(StringResources.biometricPromptSubtitle))
				.b(getString(StringResources.biometricPromptNegativeText))
				.a();
		pm.d(promptInfo, "build(...)");
		biometricPrompt.a(promptInfo);
	}

	private final void showPinError() {
		if (!verifyPin()) {
			AppLockBinding activity = this.binding;
			if (activity == null) {
				pm.v("binding");
				activity = null;
			}
			View pinCodeErrorMessage = activity.pinCodeErrorMessage;
			pm.d(pinCodeErrorMessage, "pinCodeErrorMessage");
			pinCodeErrorMessage.setVisibility(0);
			AppLockBinding bindingRef = this.binding;
			if (bindingRef == null) {
				pm.v("binding");
				bindingRef = null;
			}
			bindingRef.pinCode.requestFocus();
			KeyboardHelper keyboard = KeyboardHelper.INSTANCE;
			AppLockBinding bindingRef2 = this.binding;
			if (bindingRef2 == null) {
				pm.v("binding");
				bindingRef2 = null;
			}
			EditText editText = bindingRef2.pinCode;
			pm.d(editText, "pinCode");
			keyboard.showKeyboard(editText);
		}
	}

	/**
	 * Checks the entered PIN. A correct one unlocks and finishes; a wrong one marks the app locked
	 * again.
	 */
	private final boolean verifyPin() {
		AppLockBinding binding = this.binding;
		if (binding == null) {
			pm.v("binding");
			binding = null;
		}
		EditText editText = binding.pinCode;
		String enteredPin = g.E0(editText.getText().toString()).toString();
		// Empty input fails without changing the lock state, so clearing the field does not
		// relock.
		if (enteredPin.length() == 0) {
			return false;
		}
		if (SyncSettings.Companion.getInstance().isPinCorrect(enteredPin)) {
			ConnectivityChecker.INSTANCE.markUnlocked();
			setResult(-1);
			finish();
			return true;
		} else {
			ConnectivityChecker.INSTANCE.markLocked();
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLockBinding inflate = AppLockBinding.inflate(getLayoutInflater());
		pm.d(inflate, "inflate(...)");
		this.binding = inflate;
		if (inflate == null) {
			pm.v("binding");
			inflate = null;
		}
		setContentView(inflate.getRoot());
		setTitle(getAppLockTitle().getAppName());
		// Defaults to not cancelable; the extra controls both the up arrow and back handling.
		this.cancelable = getIntent().getBooleanExtra("cancelable", false);

		r1 supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.r(this.cancelable);
		}

		// back navigation only leaves the lock screen when it was opened as cancelable
		st onBackPressedCallback = new st(true) {
			@Override
			public void d() {
				if (AppLockActivity.this.cancelable) {
					AppLockActivity.this.finish();
				}
			}
		};
		// The callback is always enabled, so back presses are swallowed unless cancelable.
		getOnBackPressedDispatcher().i(onBackPressedCallback);
		// Biometrics start straight away; the button lets the user retry after dismissing the
		// prompt.
		if (SyncSettings.Companion.getInstance().isBiometricUnlockEnabled()) {
			startBiometricAuth();
			AppLockBinding binding = this.binding;
			if (binding == null) {
				pm.v("binding");
				binding = null;
			}
			binding.biometricButton.setOnClickListener(view -> onPinSubmitClickedStart(this, view));
		} else {
			// Without biometrics the error line and biometric button are hidden (8 = GONE).
			showErrorMessage(null);
			AppLockBinding binding2 = this.binding;
			if (binding2 == null) {
				pm.v("binding");
				binding2 = null;
			}
			binding2.biometricButton.setVisibility(8);
		}
		AppLockBinding binding3 = this.binding;
		if (binding3 == null) {
			pm.v("binding");
			binding3 = null;
		}
		TextView textView = binding3.pinCode;
		pm.d(textView, "pinCode");
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				AppLockBinding activity = AppLockActivity.this.binding;
				if (activity == null) {
					pm.v("binding");
					activity = null;
				}
				// 4 = INVISIBLE keeps the layout stable. Verifying on each edit unlocks as soon as
				// the correct PIN is typed, without pressing a button.
				activity.pinCodeErrorMessage.setVisibility(4);
				AppLockActivity.this.verifyPin();
			}
		});

		AppLockBinding binding4 = this.binding;
		if (binding4 == null) {
			pm.v("binding");
			binding4 = null;
		}
		binding4.pinCode.setOnEditorActionListener(
				(textView2, i, keyEvent) -> onPinEditorAction(this, textView2, i, keyEvent));
		AppLockBinding binding5 = this.binding;
		if (binding5 == null) {
			pm.v("binding");
			binding5 = null;
		}
		binding5.unlockButton.setOnClickListener(view -> onPinSubmitClicked(this, view));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume marks the app locked, so returning to this screen needs a fresh unlock.
		ConnectivityChecker.INSTANCE.markLocked();
	}

}
