package com.cylenex.autosync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import com.cylenex.mega.MegaAccount;

/**
 * Test data for the cloud stand-in: a store in a fresh folder (system property cloud.stub.dir)
 * with users that tests create, as the stand-in's README describes.
 */
public final class TestCloud {
    public final File store;

    public TestCloud() throws IOException {
        store = Files.createTempDirectory("cloud-stub").toFile();
        System.setProperty("cloud.stub.dir", store.getPath());
    }

    /** A user with the given password; code (may be null) asks for a second factor. */
    public File addUser(String email, String password, String code, long quota) throws IOException {
        File dir = new File(store, email.toLowerCase());
        new File(dir, "drive").mkdirs();
        Properties props = new Properties();
        props.setProperty("password", password);
        props.setProperty("name", email.substring(0, email.indexOf('@')));
        if (code != null) {
            props.setProperty("code", code);
        }
        if (quota > 0) {
            props.setProperty("quota", String.valueOf(quota));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "user.properties"))) {
            props.store(out, null);
        }
        return new File(dir, "drive");
    }

    /** A signed-in account of a new user, as the login screen leaves it. */
    public MegaAccount signedIn(String email) throws Exception {
        addUser(email, "secret", null, 0);
        return MegaAccount.login(email, "secret");
    }
}
