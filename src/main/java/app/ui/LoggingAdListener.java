package app.ui;

import com.google.android.gms.ads.AdListener;

/**
 * Logs the ad events of one ad place, named by its tag.
 */
public class LoggingAdListener extends AdListener {
    private final String tag;

    public LoggingAdListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onAdLoaded() {
        Logger.debug("{}: ad loaded", tag);
    }
}
