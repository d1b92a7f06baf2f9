/*
 * Single-method abstraction for launching an IntentSender with a request code, where a failed send
 * surfaces as IntentSender.SendIntentException.
 */
package app.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public interface IntentSenderLauncher {
    public void startIntentSender(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException;
}
