package app.ui;

import android.content.SharedPreferences;

import com.cylenex.mega.MegaAccount;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A cloud storage account the user has connected. The accounts are kept in the app's
 * SharedPreferences (PREF_REMOTE_ACCOUNTS, a JSON array); each type of cloud is a subclass.
 */
public abstract class RemoteAccount {
    private static final String PREF_REMOTE_ACCOUNTS = "PREF_REMOTE_ACCOUNTS";
    private static List<RemoteAccount> accounts;
    /** The preferences the accounts were read from; other ones (a new app) are read anew. */
    private static SharedPreferences loadedFrom;

    public static final Companion Companion = new Companion();

    protected String accountId = UUID.randomUUID().toString();
    protected String userEmail;
    protected String userName;
    /** The service's session for this account; null when signed out. */
    protected volatile String session;
    protected long totalQuota;
    protected long usedQuota;
    /** Wi-Fi names (SSIDs) this account's sync is limited to. */
    protected final List<String> pages = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public RemoteAccount getById(String id) {
            return findById(id);
        }

        public RemoteAccount getDefaultAccount() {
            return getDefault();
        }

        /** The account a new folder pair starts with: the default account, or null when none. */
        public RemoteAccount createNew() {
            return getDefault();
        }
    }

    // ---- the accounts kept in the preferences

    private static synchronized List<RemoteAccount> loaded() {
        SharedPreferences prefs = AppContextHolder.INSTANCE.getPreferences();
        if (accounts == null || loadedFrom != prefs) {
            accounts = new ArrayList<>();
            loadedFrom = prefs;
            String json = prefs.getString(PREF_REMOTE_ACCOUNTS, null);
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        RemoteAccount account = newAccount(o.getString("type"));
                        if (account == null) {
                            Logger.warn("Unknown account type {}, skipped", o.getString("type"));
                            continue;
                        }
                        account.readJson(o);
                        accounts.add(account);
                    }
                } catch (JSONException e) {
                    Logger.error("Cannot read the stored accounts", e);
                }
            }
        }
        return accounts;
    }

    private static RemoteAccount newAccount(String type) {
        return MegaAccount.TYPE.equals(type) ? new MegaAccount() : null;
    }

    public static synchronized List<RemoteAccount> getRemoteAccounts() {
        return Collections.unmodifiableList(new ArrayList<>(loaded()));
    }

    public static List<RemoteAccount> getAccounts() {
        return getRemoteAccounts();
    }

    public static synchronized int count() {
        return loaded().size();
    }

    public static synchronized RemoteAccount findById(String id) {
        if (id == null) return null;
        for (RemoteAccount account : loaded()) {
            if (id.equals(account.accountId)) return account;
        }
        return null;
    }

    /** The first signed-in account, else the first account; null when there is none. */
    public static synchronized RemoteAccount getDefault() {
        for (RemoteAccount account : loaded()) {
            if (account.isLoggedIn()) return account;
        }
        return loaded().isEmpty() ? null : loaded().get(0);
    }

    /** Keeps a new account and tells the screens (AccountAddedEvent). */
    public static void add(RemoteAccount account) {
        synchronized (RemoteAccount.class) {
            loaded().add(account);
            store();
        }
        EventBus.getDefault().post(new AccountAddedEvent(account));
    }

    /** Forgets an account (sign it out first): it leaves the kept accounts. */
    public static void remove(RemoteAccount account) {
        synchronized (RemoteAccount.class) {
            loaded().remove(account);
            store();
        }
    }

    /** Stores the changed fields of this account and tells the screens (RemoteAccountUpdatedEvent). */
    public void save() {
        synchronized (RemoteAccount.class) {
            store();
        }
        EventBus.getDefault().post(new RemoteAccountUpdatedEvent(this));
    }

    /** Forgets the session, stores that and tells the screens (AccountLogoutEvent). */
    protected void signedOut() {
        synchronized (RemoteAccount.class) {
            session = null;
            store();
        }
        EventBus.getDefault().post(new AccountLogoutEvent(this));
    }

    private static void store() {
        JSONArray array = new JSONArray();
        try {
            for (RemoteAccount account : loaded()) {
                array.put(account.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences.Editor editor = AppContextHolder.INSTANCE.getPreferences().edit();
        editor.putString(PREF_REMOTE_ACCOUNTS, array.toString()).apply();
    }

    protected JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", getAccountType());
        o.put("id", accountId);
        o.put("email", userEmail);
        o.put("name", userName);
        o.put("session", session);
        o.put("totalQuota", totalQuota);
        o.put("usedQuota", usedQuota);
        o.put("pages", new JSONArray(pages));
        return o;
    }

    protected void readJson(JSONObject o) throws JSONException {
        accountId = o.getString("id");
        userEmail = o.optString("email", null);
        userName = o.optString("name", null);
        session = o.optString("session", null);
        totalQuota = o.optLong("totalQuota");
        usedQuota = o.optLong("usedQuota");
        JSONArray array = o.optJSONArray("pages");
        pages.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            pages.add(array.getString(i));
        }
    }

    // ---- one account

    /** The type of cloud, e.g. for the edition's account-type checks. */
    public abstract String getAccountType();

    /** The name of the cloud storage service, as messages show it. */
    public abstract String getCloudName();

    public abstract int getIconResId();

    public abstract RemoteApi getRemoteConnection();

    public abstract boolean isParallelUploadSupported();

    public abstract boolean supportsParallelDownloads();

    public abstract boolean isPermanentDeleteSupported();

    /** Signs out of the service; the account stays in the list, signed out. */
    public abstract void logout();

    public String getAccountId() {
        return accountId;
    }

    /** The account's name: the user's e-mail address. */
    public String getAccountName() {
        return userEmail;
    }

    /** The name the screens show for the account: the user's name, else the e-mail address. */
    public String getDisplayName() {
        return userName != null && !userName.isEmpty() ? userName : userEmail;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public long getTotalQuota() {
        return totalQuota;
    }

    public long getUsedQuota() {
        return usedQuota;
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    public List<String> getPages() {
        return pages;
    }

    // The same members under the names other callers use.

    public String getId() {
        return getAccountId();
    }

    public String getType() {
        return getAccountType();
    }

    public String getName() {
        return getAccountName();
    }

    public String getStorageName() {
        return getCloudName();
    }

    public String cloudName() {
        return getCloudName();
    }

    public boolean isConnected() {
        return isLoggedIn();
    }

    public RemoteApi getRemoteStorage() {
        return getRemoteConnection();
    }

    public boolean supportsParallelUploads() {
        return isParallelUploadSupported();
    }

    public boolean supportsPermanentDelete() {
        return isPermanentDeleteSupported();
    }
}
