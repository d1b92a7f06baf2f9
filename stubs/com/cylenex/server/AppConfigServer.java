// Stand-in for the maker's server that sends the app configuration (an update on offer, ad pacing,
// the review prompt). That server cannot be reached from here: the answer is the local properties
// file named by the Java system property app.config.file, with the names of AppUpdateState's
// fields as keys (isAvailable, version, isRequired, secondsBetweenAds, canLoadAds,
// inAppReviewEnabled). With no such property or file, or one that cannot be read, it answers nothing.
package com.cylenex.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfigServer {
    private AppConfigServer() {
    }

    /** The configuration's values, or null when the server answers nothing. */
    public static Properties fetchConfig() {
        String path = System.getProperty("app.config.file");
        if (path == null) {
            return null;
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            config.load(in);
        } catch (IOException e) {
            return null;
        }
        return config;
    }
}
