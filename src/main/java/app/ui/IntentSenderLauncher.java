package app.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public interface IntentSenderLauncher {
    /**
     * Callers must handle SendIntentException, which is thrown when the sender cannot be sent.
     */
    public void startIntentSender(IntentSender intentSender, int i, Intent intent, int i2, int i3, int i4, Bundle bundle) throws IntentSender.SendIntentException;
}
