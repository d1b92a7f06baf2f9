/*
 * Inflates the lock screen layout and looks up its message texts, PIN field and both buttons once,
 * so callers use them as fields instead of searching the view tree. The constructor is private, so
 * inflate is the only way to get one, and getRoot gives the inflated view.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenex.megasync.R;

/**
 * The views of the lock screen (app_lock).
 */
public final class AppLockBinding {
    private final LinearLayout root;
    public final TextView biometricErrorMessage;
    public final EditText pinCode;
    public final TextView pinCodeErrorMessage;
    public final Button unlockButton;
    public final Button biometricButton;

    private AppLockBinding(LinearLayout root) {
        this.root = root;
        biometricErrorMessage = root.findViewById(R.id.biometricErrorMessage);
        pinCode = root.findViewById(R.id.pinCode);
        pinCodeErrorMessage = root.findViewById(R.id.pinCodeErrorMessage);
        unlockButton = root.findViewById(R.id.unlockButton);
        biometricButton = root.findViewById(R.id.biometricButton);
    }

    public static AppLockBinding inflate(LayoutInflater inflater) {
        // Without a parent the root gets no parent layout params until it is added somewhere; the
        // layout's root must be a LinearLayout or the cast below throws.
        View view = inflater.inflate(R.layout.app_lock, null, false);
        return new AppLockBinding((LinearLayout) view);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
