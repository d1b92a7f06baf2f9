package com.cylenex.mega;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AuthHelper;
import app.ui.Logger;

/**
 * The cloud's login screen: e-mail and password, and the second-factor code when the account has
 * one. The sign-in runs off the main thread; its outcome comes back as an event. A new account is
 * kept and announced (AccountAddedEvent) by MegaAccount.login.
 */
public class MegaLoginActivity extends BaseActivity {
    private EditText email;
    private EditText password;
    private EditText code;
    private TextView message;
    private ProgressBar progress;
    private Button loginButton;

    /** EventBus event: the sign-in succeeded. */
    public static final class AccountLoggedInEvent {
    }

    /** EventBus event: the account has a second factor; the sign-in needs its code. */
    public static final class MfaRequiredEvent {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mega_login_activity);
        setTitle(R.string.login_title);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        code = findViewById(R.id.login_code);
        message = findViewById(R.id.login_message);
        progress = findViewById(R.id.login_progress);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> login());
        // Registered for the screen's whole life, so an outcome that comes while it is in the
        // background still reaches it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void login() {
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString();
        // The code is sent once the service has asked for it.
        String mfaCode = code.getVisibility() == View.VISIBLE ? code.getText().toString().trim() : null;
        setBusy(true);
        new Thread(() -> signIn(mail, pass, mfaCode), "login").start();
    }

    private static void signIn(String email, String password, String code) {
        try {
            MegaAccount.login(email, password, code);
            EventBus.getDefault().post(new AccountLoggedInEvent());
        } catch (MultiFactorAuthRequiredException e) {
            EventBus.getDefault().post(new MfaRequiredEvent());
        } catch (RemoteException e) {
            Logger.warn("Login failed", e);
            AuthHelper.postAuthenticationError(e);
        }
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        if (busy) message.setVisibility(View.GONE);
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountLoggedIn(AccountLoggedInEvent event) {
        // Opened by the main screen, which closed itself: the main screen follows.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMFARequired(MfaRequiredEvent event) {
        setBusy(false);
        code.setVisibility(View.VISIBLE);
        code.requestFocus();
        showMessage(getString(R.string.login_code_required));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticationErrorMessage(AuthHelper.AuthenticationErrorEvent event) {
        setBusy(false);
        showMessage(event.getMessage());
    }
}
