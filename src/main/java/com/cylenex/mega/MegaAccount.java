package com.cylenex.mega;

import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.megasync.R;

import app.ui.AppContextHolder;
import app.ui.RemoteAccount;
import app.ui.RemoteApi;
import nz.pribenia.sdk.MegaApi;
import nz.pribenia.sdk.MegaException;

/**
 * An account of the cloud storage service, reached through the service's SDK.
 */
public final class MegaAccount extends RemoteAccount {
    public static final String TYPE = "Mega";
    public static final Companion Companion = new Companion();

    private MegaConnection connection;

    public static final class Companion {
        private Companion() {
        }

        /** The signed-in account of this service (the first one when there are several), or null. */
        public MegaAccount getCurrent() {
            for (RemoteAccount account : RemoteAccount.getRemoteAccounts()) {
                if (account instanceof MegaAccount && account.isLoggedIn()) return (MegaAccount) account;
            }
            return null;
        }
    }

    /**
     * Signs in with e-mail and password and keeps the account (a new one, or the one already kept
     * for this e-mail). A wrong e-mail or password is an AuthRemoteException with the service's
     * message; a user who has a second factor gets MultiFactorAuthRequiredException, and signs in
     * with login(email, password, code).
     */
    public static MegaAccount login(String email, String password) throws RemoteException {
        return login(email, password, null);
    }

    public static MegaAccount login(String email, String password, String code) throws RemoteException {
        MegaApi api = new MegaApi(filesDir());
        MegaAccount account = null;
        boolean added;
        try {
            api.login(email, password, code);
            for (RemoteAccount known : RemoteAccount.getRemoteAccounts()) {
                if (known instanceof MegaAccount && api.getMyEmail().equalsIgnoreCase(known.getUserEmail())) {
                    account = (MegaAccount) known;
                }
            }
            added = account == null;
            if (added) account = new MegaAccount();
            synchronized (account) {
                account.session = api.getSession();
                account.connection = new MegaConnection(account, api);
            }
            account.readAccountInfo(api);
        } catch (MegaException e) {
            throw MegaConnection.remoteException(e);
        }
        if (added) {
            RemoteAccount.add(account);
        } else {
            account.save();
        }
        return account;
    }

    /** Reads the user's e-mail, name and quota from the service and keeps them. */
    public void updateAccountInfo() throws RemoteException {
        try {
            readAccountInfo(((MegaConnection) getRemoteConnection()).api());
        } catch (MegaException e) {
            throw MegaConnection.remoteException(e);
        }
        save();
    }

    private void readAccountInfo(MegaApi api) throws MegaException {
        userEmail = api.getMyEmail();
        userName = api.getMyName();
        totalQuota = api.getTotalQuota();
        usedQuota = api.getUsedQuota();
    }

    @Override
    public void logout() {
        MegaConnection signedIn;
        synchronized (this) {
            signedIn = connection;
            connection = null;
        }
        if (signedIn != null) signedIn.logout();
        signedOut();
    }

    String getSession() {
        return session;
    }

    private static String filesDir() {
        return AppContextHolder.INSTANCE.getAppContext().getFilesDir().getPath();
    }

    @Override
    public String getAccountType() {
        return TYPE;
    }

    @Override
    public String getCloudName() {
        return AppContextHolder.INSTANCE.getAppContext().getString(R.string.mega_cloud_name);
    }

    @Override
    public int getIconResId() {
        return R.drawable.mega_cloud_icon;
    }

    @Override
    public synchronized RemoteApi getRemoteConnection() {
        if (connection == null) connection = new MegaConnection(this, new MegaApi(filesDir()));
        return connection;
    }

    @Override
    public boolean isParallelUploadSupported() {
        return true;
    }

    @Override
    public boolean supportsParallelDownloads() {
        return true;
    }

    @Override
    public boolean isPermanentDeleteSupported() {
        return true;
    }
}
