package com.cylenex.autosync.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.SystemInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.ui.BillingManager;
import app.ui.ConnectivityChecker;
import app.ui.Logger;
import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

/**
 * Base of the app's activities: opens the activity's toothpick scope under the app scope and
 * injects the activity before its onCreate goes on, and shows the app lock while the app is
 * locked.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Package-private because BaseActivity__MemberInjector assigns it directly.
     */
    SyncSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Scope scope = Toothpick.openScopes(getApplication(), this);
        scope.installModules(new Module() {{
            bind(android.app.Activity.class).toInstance(BaseActivity.this);
        }});
        Toothpick.inject(this, scope);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings.setLastOpenTime(System.currentTimeMillis());
        // The lock screen itself is not locked again.
        if (!(this instanceof AppLockActivity) && !ConnectivityChecker.INSTANCE.isAvailable()) {
            startActivity(new Intent(this, AppLockActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Toothpick.closeScope(this);
    }

    /**
     * For subclasses that route back presses here: the default leaves the screen. Returns true as
     * the back press is handled.
     */
    protected boolean handleBackPressed() {
        finish();
        return true;
    }

    /**
     * The app's facts; the lock screen shows their app name.
     */
    protected SystemInfo getSystemInfo() {
        return SystemInfo.Companion.getInstance();
    }

    /**
     * Sets the layout as content and returns its binding, the class named after the layout in the
     * app's binding package (main_activity: app.ui.MainActivityBinding) through its static
     * bind(View).
     */
    protected Object setContentViewBinding(int layoutId) {
        View root = getLayoutInflater().inflate(layoutId, null);
        setContentView(root);
        StringBuilder name = new StringBuilder("app.ui.");
        for (String part : getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        name.append("Binding");
        try {
            return Class.forName(name.toString()).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding " + name, e);
        }
    }

    public static String readRawResource(Context context, int rawRes) {
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Logger.error("Can't read raw resource {}", rawRes, e);
            return "";
        }
    }

    /**
     * A completed purchase changes the edition: the screen is built again for it. Delivered while
     * the activity is registered with the event bus (MainActivity registers itself).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpgradeCompletedEvent(BillingManager.UpgradeCompletedEvent event) {
        recreate();
    }
}
