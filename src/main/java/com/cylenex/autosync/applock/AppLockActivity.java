/*
 * Gates the app behind a PIN and, optionally, biometrics. onCreate reads the cancelable extra and
 * starts the biometric prompt at once when biometric unlock is enabled. It also wires the PIN
 * field so that each edit, the Done action and the unlock button check the PIN against
 * SyncSettings. Every unlock path marks ConnectivityChecker unlocked before finishing, while a
 * wrong PIN and every resume mark it locked. The public static helpers forward to the private
 * binding, cancel flag and checks.
 */
package com.cylenex.autosync.applock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.megasync.R;

import java.util.concurrent.Executor;

import kotlin.text.StringsKt;

import app.ui.AppLockBinding;
import app.ui.ConnectivityChecker;
import app.ui.KeyboardHelper;

/**
 * Lock screen. Unlocking by PIN or biometrics finishes with RESULT_OK; cancelling
 * leaves the default result.
 */
public final class AppLockActivity extends BaseActivity {

	public static final Companion companion = new Companion();
	private AppLockBinding binding;
	/**
	 * Read from the cancelable extra in onCreate with a default of false. It decides whether the
	 * up arrow shows and whether back closes the screen.
	 */
	private boolean cancelable;

	public static final class Companion {

		private Companion() {
		}

	}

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
	 * A null message hides the error. The PIN field still gets focus and the keyboard
	 * either way.
	 */
	private final void showErrorMessage(CharSequence msg) {
		binding.biometricErrorMessage.setText(msg);
		View biometricErrorMessage = binding.biometricErrorMessage;
		biometricErrorMessage.setVisibility(msg != null ? View.VISIBLE : View.GONE);
		binding.pinCode.requestFocus();
		KeyboardHelper keyboard = KeyboardHelper.INSTANCE;
		EditText editText = binding.pinCode;
		keyboard.showKeyboard(editText);
	}

	private static final void onBiometricButtonClicked(AppLockActivity activity, View view) {
		activity.startBiometricAuth();
	}

	private static final boolean onPinEditorAction(AppLockActivity activity, TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is consumed; other editor actions fall through to
		// default handling.
		if (actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		activity.showPinError();
		return true;
	}

	/**
	 * The unlock button runs the same check as the keyboard Done action.
	 */
	private static final void onPinSubmitClicked(AppLockActivity activity, View view) {
		activity.showPinError();
	}

	private final void startBiometricAuth() {
		// Callbacks run on the main thread, so they may touch views and finish the activity
		// directly.
		Executor mainExecutor = ContextCompat.getMainExecutor(this);
		// Errors and failed attempts only clear the message and leave PIN entry open. Success
		// marks the app unlocked and finishes with RESULT_OK.
		BiometricPrompt biometricPrompt = new BiometricPrompt(this, mainExecutor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				AppLockActivity.setErrorMessage(AppLockActivity.this, null);
			}

			@Override
			public void onAuthenticationFailed() {
				AppLockActivity.setErrorMessage(AppLockActivity.this, null);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				ConnectivityChecker.INSTANCE.markUnlocked();
				AppLockActivity.this.setResult(RESULT_OK);
				AppLockActivity.this.finish();
			}
		});

		// The prompt builder requires a negative button text when device credentials are not
		// allowed. Pressing that button arrives as onAuthenticationError.
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(getSystemInfo().getAppName())
				.setSubtitle(getString(R.string.biometricPromptSubtitle))
				.setNegativeButtonText(getString(R.string.biometricPromptNegativeText))
				.build();
		biometricPrompt.authenticate(promptInfo);
	}

	private final void showPinError() {
		// verifyPin finishes the activity on a correct PIN, so the error line appears only after a
		// failed check. An empty PIN also counts as failed.
		if (!verifyPin()) {
			View pinCodeErrorMessage = binding.pinCodeErrorMessage;
			pinCodeErrorMessage.setVisibility(View.VISIBLE);
			binding.pinCode.requestFocus();
			KeyboardHelper keyboard = KeyboardHelper.INSTANCE;
			EditText editText = binding.pinCode;
			keyboard.showKeyboard(editText);
		}
	}

	private final boolean verifyPin() {
		EditText editText = binding.pinCode;
		// Surrounding whitespace is trimmed before comparing. An empty result returns false
		// without changing the lock state.
		String enteredPin = StringsKt.trim(editText.getText().toString()).toString();
		if (enteredPin.length() == 0) {
			return false;
		}
		if (SyncSettings.Companion.getInstance().isPinCorrect(enteredPin)) {
			ConnectivityChecker.INSTANCE.markUnlocked();
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			// afterTextChanged calls this on every edit, so each partial non-empty PIN passes
			// through here and marks the app locked until the full PIN matches.
			ConnectivityChecker.INSTANCE.markLocked();
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.binding = AppLockBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setTitle(getSystemInfo().getAppName());
		this.cancelable = getIntent().getBooleanExtra("cancelable", false);

		// The up arrow shows only when the screen is cancelable.
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(this.cancelable);
		}

		// back navigation only leaves the lock screen when it was opened as cancelable
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (AppLockActivity.this.cancelable) {
					AppLockActivity.this.finish();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
		// With biometrics on, the prompt opens at once and the button stays to reopen it after it
		// is dismissed.
		if (SyncSettings.Companion.getInstance().isBiometricUnlockEnabled()) {
			startBiometricAuth();
			binding.biometricButton.setOnClickListener(view -> onBiometricButtonClicked(this, view));
		} else {
			// Without biometrics the error line and biometric button are hidden.
			showErrorMessage(null);
			binding.biometricButton.setVisibility(View.GONE);
		}
		TextView textView = binding.pinCode;
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE keeps the layout stable. Verifying on each edit unlocks as soon as
				// the correct PIN is typed, without pressing a button.
				binding.pinCodeErrorMessage.setVisibility(View.INVISIBLE);
				AppLockActivity.this.verifyPin();
			}
		});

		binding.pinCode.setOnEditorActionListener(
				(view, actionId, event) -> onPinEditorAction(this, view, actionId, event));
		binding.unlockButton.setOnClickListener(view -> onPinSubmitClicked(this, view));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen marks the app locked again, so the lock holds until one of
		// the unlock paths runs.
		ConnectivityChecker.INSTANCE.markLocked();
	}

}
