/*
 * Holds one sync pair: a local folder linked to a remote folder on one account, with its filters,
 * size limits and autosync options. Every pair is kept together as one JSON array in the default
 * shared preferences under PREF_SYNC_FOLDERS. getRawSyncPairs parses that array, and on first use
 * migrates it from the older PREF_SYNC_PAIRS key. getSyncPairs and its filters build on
 * getRawSyncPairs, and setSyncPairs writes the whole list back. The instance methods map paths
 * between the local and remote roots without regard to case, and decide from patterns, subfolder
 * rules and size limits whether a local item takes part. Most option getters return the global
 * preference unless overrideSyncOptions is set, in which case they return the pair's own field.
 */
package com.cylenex.autosync.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tt.es3;
import tt.of0;
import tt.r72;
import tt.rg1;
import tt.u23;
import tt.ua3;
import tt.va4;
import tt.w13;
import tt.x13;
import tt.x81;
import tt.xc;

/**
 * Serializable for Java serialization; readObject restores the one transient field that the rest
 * of the class depends on.
 */
public class SyncPair implements Serializable {
    private final static long serialVersionUID = 1;
    public static final String PREF_SYNC_FOLDERS = "PREF_SYNC_FOLDERS";

    public static final int AUTOSYNC_WIFI_ONLY = 0;
    public static final int AUTOSYNC_WIFI_AND_3G = 1;
    /**
     * Seed for pair ids: the current time in seconds minus 1,000,000,000, made positive. For
     * example, 1,000,000,500 seconds gives 500, and the next new pair gets id 501. Loading raises
     * it to the largest stored id so that new ids stay above the saved ones.
     */
    private static long lastId = Math.abs(System.currentTimeMillis()/1000 - 1000000000L);

    @ua3("id")
    private long id = ++lastId;

    /**
     * Transient, so neither Gson nor Java serialization stores it; readObject fetches it again
     * after Java deserialization.
     */
    private transient SyncSettings settings = SyncSettings.i();

    @ua3("localFolder")
    private String localFolder = null;

    @ua3("remoteAccountType")
    private String remoteAccountType;
    @ua3("remoteAccountId")
    private String remoteAccountId;
    @ua3("remoteFolder")
    private String remoteFolder = null;

    @ua3("enabled")
    private boolean enabled = false;

    @ua3("syncMethod")
    private SyncMethod syncMethod = SyncMethod.TWO_WAY;

    @ua3("name")
    private String name;
    @ua3("waitBeforeDelete")
    private long waitBeforeDelete;
    /**
     * Boxed so that null can mean "not set yet"; getExcludeHiddenFiles then fills it from the
     * global setting.
     */
    @ua3("excludeHiddenFiles")
    private Boolean excludeHiddenFiles = true;

    @ua3("excludeSubdirs")
    private boolean excludeSubdirs;
    @ua3("deleteEmptySubdirs")
    private boolean deleteEmptySubdirs;

    @ua3("includeNamePatterns")
    private String includeNamePatterns;
    @ua3("excludeNamePatterns")
    private String excludeNamePatterns;

    @ua3("overrideSyncOptions")
    private boolean overrideSyncOptions = false;
    /**
     * For the Wi-Fi limits, 0 means no limit: includesLocal applies a limit only when it is above
     * 0.
     */
    @ua3("uploadSizeLimit")
    private long uploadSizeLimit = 0;
    @ua3("downloadSizeLimit")
    private long downloadSizeLimit = 0;
    /**
     * A null 3G limit makes the 3G getter fall back to the Wi-Fi limit; see
     * set3gSizeLimitsSameAsWifi.
     */
    @ua3("uploadSizeLimit3g")
    private Long uploadSizeLimit3g = null;
    @ua3("downloadSizeLimit3g")
    private Long downloadSizeLimit3g = null;
    @ua3(value = "autosyncWifiAllowlist", alternate = "autosyncWifiWhitelist")
    private String[] autosyncWifiAllowlist;

    @ua3("autosyncEnabled")
    private boolean autosyncEnabled = true;
    /**
     * Takes AUTOSYNC_WIFI_ONLY or AUTOSYNC_WIFI_AND_3G; it is used only while overrideSyncOptions
     * is set.
     */
    @ua3("autosyncNetworkType")
    private int autosyncNetworkType = AUTOSYNC_WIFI_ONLY;
    @ua3("autosync3gRoaming")
    private boolean autosync3gRoaming = false;

    @ua3("autosyncChargingOnly")
    private boolean autosyncChargingOnly = false;
    @ua3("autosyncMinBat")
    private int autosyncMinBat = 50;

    /**
     * Error texts are transient, so they are never written into the stored JSON.
     */
    private transient String localFolderErrorMessage;
    private transient String remoteFolderErrorMessage;

    /*

        Disable sync pairs if the trial has expired.

     */
    public static void disableSyncPairIfTrialExpired() {
        // Uses getSyncPairs, so the list written back holds only the pairs whose remote account
        // was found.
        es3 accountManager = es3.l();
        List<SyncPair> syncPairs = getSyncPairs();
        boolean updated = false;

        for (SyncPair syncPair : syncPairs) {
            if (!syncPair.isEnabled()) continue;
            w13 account = syncPair.findRemoteAccount();
            // Pairs whose account is not found are left as they are; only pairs whose account
            // fails the es3 check are turned off.
            if (account != null && !accountManager.g(account.g())) {
                syncPair.setEnabled(false);
                updated = true;
            }
        }

        // Saves only when something changed, which avoids a preferences write and the follow-up
        // calls in setSyncPairs.
        if (updated) {
            SyncPair.setSyncPairs(syncPairs);
        }
    }

    /*
        Move sync pairs from an old account id to the current one and disable them.
     */
    public static void fixAccountId(String localAccountId, String currentAccountId) {
        // If either id is null, or the two ids are equal, the method stores nothing.
        if (localAccountId == null || currentAccountId == null) return;
        if (localAccountId.equals(currentAccountId)) return;

        List<SyncPair> newSyncPairs = new ArrayList<>();
        boolean pairsChanged = false;

        // Reads the raw list rather than getSyncPairs, so pairs whose old account no longer
        // resolves are still found and moved.
        for (SyncPair syncPair : getRawSyncPairs()) {
            if (localAccountId.equals(syncPair.getRemoteAccountId())) {
                syncPair.setRemoteAccountId(currentAccountId);
                syncPair.setEnabled(false);
                pairsChanged = true;
            }
            // Every pair is copied, changed or not, so the saved list keeps all pairs in their
            // original order.
            newSyncPairs.add(syncPair);
        }

        if (pairsChanged) {
            SyncPair.setSyncPairs(newSyncPairs);
        }
    }

    @r72
    public static List<SyncPair> getEnabledSyncPairsForAccountId(String accountId) {
        ArrayList<SyncPair> result = new ArrayList<>();

        // Only enabled pairs whose remote account is found and whose account id equals accountId
        // are kept; TextUtils.equals treats two nulls as equal.
        for (SyncPair pair : getSyncPairs()) {
            if (pair.isEnabled() && TextUtils.equals(pair.getRemoteAccountId(), accountId))
                result.add(pair);
        }
        return result;
    }

    /**
     * Each call parses fresh objects, so changes to them last only if the list is passed to
     * setSyncPairs. The returned list has a fixed size, because it comes from Arrays.asList or
     * Collections.emptyList.
     */
    private static List<SyncPair> getRawSyncPairs() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(xc.b());
        String syncPairJson = sharedPreferences.getString(PREF_SYNC_FOLDERS, null);
        List<SyncPair> syncPairList;

        // With no stored JSON, the result of the migration is saved at once, even when it is
        // empty. The key then exists, so later calls take the parse branch.
        if (syncPairJson == null) {
            syncPairList = migrateOldSyncPairs();
            if (syncPairList == null) syncPairList = Collections.emptyList();
            setSyncPairs(syncPairList);
        }
        else {
            SyncPair[] syncPairsArr = (SyncPair[]) getGsonBuilder().b().i(syncPairJson, SyncPair[].class);
            for (SyncPair syncPair : syncPairsArr) {
                // Keeps lastId at least as large as every loaded id, so a pair created afterwards
                // gets a new id.
                if (syncPair.id > lastId) lastId = syncPair.id;
                // Reading the field fills it from the global setting when the JSON had no value
                // for it, and writing it back fixes that value on the object.
                syncPair.setExcludeHiddenFiles(syncPair.getExcludeHiddenFiles());
                u23.d(syncPair);
            }
            syncPairList = Arrays.asList(syncPairsArr);
        }

        return syncPairList;
    }

    @r72
    public static List<SyncPair> getSyncPairs() {
        ArrayList<SyncPair> result = new ArrayList<>();

        for (SyncPair syncPair : getRawSyncPairs()) {
            if (syncPair.findRemoteAccount() != null) result.add(syncPair);
        }
        return result;
    }

    @r72
    public static List<SyncPair> getSyncPairsForAccountId(String accountId) {
        ArrayList<SyncPair> result = new ArrayList<>();

        for (SyncPair pair : getSyncPairs()) {
            if (TextUtils.equals(pair.getRemoteAccountId(), accountId))
                result.add(pair);
        }
        return result;
    }

    /**
     * Returns false for null or empty patterns. Otherwise each line is one pattern, trimmed, and
     * blank lines are skipped; the first line that matches returns true.
     */
    private static boolean matches(String patterns, String name) {
        if (TextUtils.isEmpty(patterns)) return false;

        String[] patternArr = patterns.split("\n", -1);
        for (String pattern : patternArr) {
            pattern = pattern.trim();
            if (TextUtils.isEmpty(pattern)) continue;

            if (!pattern.startsWith("/")) pattern = "**/" + pattern;

            // Tests the path and then each parent, stopping before "/". For "/a/b/c.txt" the
            // candidates are "/a/b/c.txt", "/a/b" and "/a", so when a folder matches, every item
            // below it matches too.
            for (File path = new File(name); path != null && !"/".equals(path.getPath()); path = path.getParentFile()) {
                if (e.f(pattern, path.getPath()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null when there is no legacy data or when w13.k() is not exactly 1; in both cases
     * getRawSyncPairs stores an empty list instead.
     */
    private static List<SyncPair> migrateOldSyncPairs() {
        Context appContext = xc.b();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        String syncPairsJson = sharedPreferences.getString("PREF_SYNC_PAIRS", null);
        if (syncPairsJson == null) return null;

        // remove old data
        sharedPreferences.edit().remove("PREF_SYNC_PAIRS").apply();

        // migrate only when exactly one account exists
        if (w13.k() != 1) return null;

        // Unlike getGsonBuilder, this factory keeps excludeHiddenFiles at its default of true, so
        // legacy entries with no value for it exclude hidden files.
        SyncPair[] syncPairsArr = (SyncPair[]) new com.google.gson.a()
                .c(SyncPair.class, (x81) type -> new SyncPair(null))
                .e(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter())
                .b().i(syncPairsJson, SyncPair[].class);

        if (w13.k() > 0) {
            w13 account = w13.i();
            for (SyncPair syncPair : syncPairsArr) {
                // Each legacy pair is given the remote account id of the single account, because
                // the legacy entries carry none.
                syncPair.remoteAccountId = account.e();
                syncPair.setExcludeHiddenFiles(syncPair.getExcludeHiddenFiles());
            }
        }

        return Arrays.asList(syncPairsArr);
    }

    /**
     * Shared by load, save and toJson so that reading and writing use the same rules. The SyncPair
     * factory builds each object through the constructor, which runs the field initializers, and
     * then clears excludeHiddenFiles so that a missing JSON value stays null.
     */
    private static com.google.gson.a getGsonBuilder() {
        return new com.google.gson.a()
                .c(SyncPair.class, (x81) type -> {
                    SyncPair syncPair = new SyncPair(null);
                    syncPair.excludeHiddenFiles = null;
                    return syncPair;
                })
                .e(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter())
                ;
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Java deserialization does not run field initializers, so settings would be null here;
        // shouldIgnore, shouldAlwaysIgnore and getExcludeHiddenFiles all use it.
        stream.defaultReadObject();
        settings = SyncSettings.i();
    }

    /**
     * Replaces the whole stored list: pairs left out of syncPairs are removed from the
     * preferences.
     */
    public static void setSyncPairs(List<SyncPair> syncPairs) {
        p syncItemDb = p.f();
        if (syncItemDb.l()) {
            syncItemDb.b();
            syncItemDb.o();
        }

        String json = getGsonBuilder().b().s(syncPairs);
        // apply writes to disk in the background, but later reads of the preferences already
        // return the new JSON.
        PreferenceManager.getDefaultSharedPreferences(xc.b()).edit()
                .putString(PREF_SYNC_FOLDERS, json).apply();

        // These two calls run only after the new JSON has been stored.
        b.b();
        va4.f();
    }

    /**
     * True as soon as any single pair passes every check, tested in order; the first failed check
     * moves on to the next pair.
     */
    static boolean shouldInstantUpload(of0 localFile) {
        for (SyncPair syncPair : getSyncPairs()) {
            if (syncPair.isEnabled()
                    && syncPair.getAutosyncEnabled()
                    && syncPair.getSyncMethod().canUpload()
                    && syncPair.localPathToRelativePath(localFile.l()) != null
                    && syncPair.includesLocal(localFile)
                    && syncPair.acceptsLocalPath(localFile)
            )
                return true;
        }
        return false;
    }

    /**
     * Returns false for paths outside the local root. The relative path gets a leading "/" so that
     * patterns starting with "/" are anchored at the pair's root, for example root "/sdcard/Docs"
     * and path "/sdcard/Docs/a/.x" give "/a/.x".
     */
    private boolean acceptsLocalPath(String path) {
        path = localPathToRelativePath(path);
        if (path == null) return false;
        path = "/" + path;

        if (getExcludeHiddenFiles() && matches(".*", path)) return false;

        // TextUtils.isEmpty(patterns) checks for both null and ""
        if (!TextUtils.isEmpty(includeNamePatterns) && !matches(includeNamePatterns, path))
            return false;

        // Exclude patterns win over include patterns: a path that matches both is rejected.
        return !matches(excludeNamePatterns, path);
    }

    boolean acceptsLocalPath(of0 localFile) {
        return acceptsLocalPath(localFile.q());
    }

    /**
     * Compares every persisted field except name and autosyncWifiAllowlist, and no transient
     * field, so pairs that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncPair syncPair = (SyncPair) o;

        if (id != syncPair.id) return false;
        if (waitBeforeDelete != syncPair.waitBeforeDelete) return false;
        if (excludeSubdirs != syncPair.excludeSubdirs) return false;
        if (deleteEmptySubdirs != syncPair.deleteEmptySubdirs) return false;
        if (overrideSyncOptions != syncPair.overrideSyncOptions) return false;
        if (uploadSizeLimit != syncPair.uploadSizeLimit) return false;
        if (downloadSizeLimit != syncPair.downloadSizeLimit) return false;
        if (autosyncEnabled != syncPair.autosyncEnabled) return false;
        if (autosyncNetworkType != syncPair.autosyncNetworkType) return false;
        if (autosync3gRoaming != syncPair.autosync3gRoaming) return false;
        if (autosyncChargingOnly != syncPair.autosyncChargingOnly) return false;
        if (autosyncMinBat != syncPair.autosyncMinBat) return false;
        if (enabled != syncPair.enabled) return false;
        if (localFolder != null ? !localFolder.equals(syncPair.localFolder) : syncPair.localFolder != null)
            return false;
        if (remoteAccountType != null ? !remoteAccountType.equals(syncPair.remoteAccountType) : syncPair.remoteAccountType != null)
            return false;
        if (remoteAccountId != null ? !remoteAccountId.equals(syncPair.remoteAccountId) : syncPair.remoteAccountId != null)
            return false;
        if (remoteFolder != null ? !remoteFolder.equals(syncPair.remoteFolder) : syncPair.remoteFolder != null)
            return false;
        if (syncMethod != syncPair.syncMethod) return false;
        if (excludeHiddenFiles != null ? !excludeHiddenFiles.equals(syncPair.excludeHiddenFiles) : syncPair.excludeHiddenFiles != null)
            return false;
        if (includeNamePatterns != null ? !includeNamePatterns.equals(syncPair.includeNamePatterns) : syncPair.includeNamePatterns != null)
            return false;
        if (excludeNamePatterns != null ? !excludeNamePatterns.equals(syncPair.excludeNamePatterns) : syncPair.excludeNamePatterns != null)
            return false;
        if (uploadSizeLimit3g != null ? !uploadSizeLimit3g.equals(syncPair.uploadSizeLimit3g) : syncPair.uploadSizeLimit3g != null)
            return false;
        return downloadSizeLimit3g != null ? downloadSizeLimit3g.equals(syncPair.downloadSizeLimit3g) : syncPair.downloadSizeLimit3g == null;
    }

    /**
     * Unlike acceptsLocalPath, this tests only the exclude patterns, and it takes the path from
     * localFile.l().
     */
    boolean excludesLocalPath(of0 localFile) {
        String path = localPathToRelativePath(localFile.l());
        if (path == null) return false;
        path = "/" + path;

        return matches(excludeNamePatterns, path);
    }

    public w13 findRemoteAccount() {
        return w13.c(getRemoteAccountId());
    }

    /**
     * True only while both 3G limits are null, which means both follow the Wi-Fi limits.
     */
    public boolean get3gSizeLimitsSameAsWifi() {
        return uploadSizeLimit3g == null && downloadSizeLimit3g == null;
    }

    public boolean getAutosync3gRoaming() {
        if (!overrideSyncOptions) return xc.e().getBoolean("PREF_AUTOSYNC_ROAMING_3G", false);
        else return autosync3gRoaming;
    }

    public boolean getAutosyncChargingOnly() {
        if (!overrideSyncOptions) return xc.e().getBoolean("PREF_AUTOSYNC_CHARGING_ONLY", false);
        else return autosyncChargingOnly;
    }

    public boolean getAutosyncEnabled() {
        if (!overrideSyncOptions) return a.i();
        else return autosyncEnabled;
    }

    public boolean getAutosyncMeteredWifi() {
        return xc.e().getBoolean("PREF_AUTOSYNC_METERED_WIFI", true);
    }

    public int getAutosyncMinBat() {
        if (!overrideSyncOptions) return (int) xc.e().getLong("PREF_AUTOSYNC_BATTERY_MIN", 50);
        else return autosyncMinBat;
    }

    /**
     * The global preference is mapped as follows: "any" gives AUTOSYNC_WIFI_AND_3G, and any other
     * value, including the default "wifi", gives AUTOSYNC_WIFI_ONLY.
     */
    public int getAutosyncNetworkType() {
        if (!overrideSyncOptions) {
            String autosyncNetworks = xc.e().getString("PREF_AUTOSYNC_NETWORKS", "wifi");
            return "any".equals(autosyncNetworks) ? AUTOSYNC_WIFI_AND_3G : AUTOSYNC_WIFI_ONLY;
        }
        else
            return autosyncNetworkType;
    }

    public boolean getAutosyncSlow2g() {
        return xc.e().getBoolean("PREF_AUTOSYNC_SLOW_2G", true);
    }

    /**
     * Returns an empty array rather than null when the pair's own allowlist was never set.
     */
    @r72
    public String[] getAutosyncWifiAllowlist() {
        if (!overrideSyncOptions)
            return SyncSettings.i().x();

        if (autosyncWifiAllowlist == null) return new String[0];
        else return autosyncWifiAllowlist;
    }

    public boolean getDeleteEmptySubdirs() {
        return deleteEmptySubdirs;
    }

    /**
     * Returns null when no remote folder is set, and the raw folder when the account is not found.
     * When w13.k() is above 1, the account.d() text and a newline come before the formatted
     * folder.
     */
    public String getDisplayRemoteFolder() {
        if (getRemoteFolder() == null) return null;

        String result = getRemoteFolder();

        if (w13.k() > 0) {
            w13 account = w13.c(getRemoteAccountId());
            if (account != null) {
                if (w13.k() > 1) result = account.d() + "\n" + account.m().f(result);
                else result = account.m().f(result);
            }
        }

        return result;
    }

    public String getDisplaySyncMethod() {
        Context context = xc.b();
        Objects.requireNonNull(context);
        return SyncMethod.displayMethodName(context, this.getSyncMethod());
    }

    /**
     * Three cases: the global setting when not overridden, the pair's Wi-Fi limit when the 3G
     * value is null, and otherwise the pair's 3G value.
     */
    public long getDownloadFileSizeLimit3g() {
        if (!overrideSyncOptions) return SyncSettings.i().f();
        else if (downloadSizeLimit3g == null) return getDownloadFileSizeLimitWifi();
        else return downloadSizeLimit3g;
    }

    /**
     * Returns the maximum file size in bytes for downloads over Wi-Fi.
     */
    public long getDownloadFileSizeLimitWifi() {
        if (!overrideSyncOptions) return SyncSettings.i().e();
        else return downloadSizeLimit;
    }

    public boolean getExcludeHiddenFiles() {
        // Fills the value once from the global setting and caches it; later changes to that
        // setting do not reach this pair.
        if (excludeHiddenFiles == null) {
            excludeHiddenFiles = settings.r();
        }
        return excludeHiddenFiles;
    }

    public String getExcludeNamePatterns() {
        return excludeNamePatterns;
    }

    public boolean getExcludeSubdirs() {
        return excludeSubdirs;
    }

    public long getId() {
        return id;
    }

    public String getIncludeNamePatterns() {
        return includeNamePatterns;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public String getLocalFolderErrorMessage() {
        return localFolderErrorMessage;
    }

    /**
     * Needs localFolder to be set. Adds a trailing "/" so that prefix tests stop at folder
     * borders, for example "/sdcard/Doc/" is not a prefix of "/sdcard/Docs/x".
     */
    String getLocalRoot() {
        return localFolder.endsWith("/") ? localFolder : localFolder + "/";
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false whenever x13.n() is false. The option getters in this class test the field
     * directly, not this method.
     */
    public boolean getOverrideSyncOptions() {
        if (!x13.n()) return false;
        return overrideSyncOptions;
    }

    public String getRemoteAccountId() {
        return remoteAccountId;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public String getRemoteFolderErrorMessage() {
        return remoteFolderErrorMessage;
    }

    String getRemoteRoot() {
        return remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
    }

    public SyncMethod getSyncMethod() {
        return syncMethod;
    }

    public long getUploadFileSizeLimit3g() {
        if (!overrideSyncOptions) return SyncSettings.i().v();
        else if (uploadSizeLimit3g == null) return getUploadFileSizeLimitWifi();
        else return uploadSizeLimit3g;
    }

    /**
     * Returns the maximum file size in bytes for uploads over Wi-Fi.
     */
    public long getUploadFileSizeLimitWifi() {
        if (!overrideSyncOptions) return SyncSettings.i().u();
        else return uploadSizeLimit;
    }

    public long getWaitBeforeDelete() {
        return waitBeforeDelete;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in the usual 31-multiplier form; each long is folded
        // into an int by XOR of its two halves.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (localFolder != null ? localFolder.hashCode() : 0);
        result = 31 * result + (remoteAccountType != null ? remoteAccountType.hashCode() : 0);
        result = 31 * result + (remoteAccountId != null ? remoteAccountId.hashCode() : 0);
        result = 31 * result + (remoteFolder != null ? remoteFolder.hashCode() : 0);
        result = 31 * result + (syncMethod != null ? syncMethod.hashCode() : 0);
        result = 31 * result + (int) (waitBeforeDelete ^ (waitBeforeDelete >>> 32));
        result = 31 * result + (excludeHiddenFiles != null ? excludeHiddenFiles.hashCode() : 0);
        result = 31 * result + (excludeSubdirs ? 1 : 0);
        result = 31 * result + (deleteEmptySubdirs ? 1 : 0);
        result = 31 * result + (includeNamePatterns != null ? includeNamePatterns.hashCode() : 0);
        result = 31 * result + (excludeNamePatterns != null ? excludeNamePatterns.hashCode() : 0);
        result = 31 * result + (overrideSyncOptions ? 1 : 0);
        result = 31 * result + (int) (uploadSizeLimit ^ (uploadSizeLimit >>> 32));
        result = 31 * result + (int) (downloadSizeLimit ^ (downloadSizeLimit >>> 32));
        result = 31 * result + (uploadSizeLimit3g != null ? uploadSizeLimit3g.hashCode() : 0);
        result = 31 * result + (downloadSizeLimit3g != null ? downloadSizeLimit3g.hashCode() : 0);
        result = 31 * result + (autosyncEnabled ? 1 : 0);
        result = 31 * result + autosyncNetworkType;
        result = 31 * result + (autosync3gRoaming ? 1 : 0);
        result = 31 * result + (autosyncChargingOnly ? 1 : 0);
        result = 31 * result + autosyncMinBat;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    boolean includesLocal(of0 localFile) {
        String relativePath = localPathToRelativePath(localFile.l());
        if (relativePath == null) return false;

        // Checks run from the cheapest outward: outside the root, always-ignored names, ignore
        // patterns, the subfolder rule, then size.
        if (shouldAlwaysIgnore(localFile)) return false;

        if (shouldIgnore(localFile.l())) {
            rg1.e("Local file/folder {} matches exclude pattern, skip", localFile.l());
            return false;
        }

        // With excludeSubdirs set, only items whose o() path equals the local folder, ignoring
        // case, take part.
        if (getExcludeSubdirs() && !localFolder.equalsIgnoreCase(localFile.o())) return false;

        if (localFile.s()) {
            long uploadLimitWifi = getUploadFileSizeLimitWifi();
            long uploadLimit3g = getUploadFileSizeLimit3g();
            long fileSize = localFile.y();

            // skip only files that exceed both the Wi-Fi and the 3G limit
            return localFile.c()
                    && !(uploadLimitWifi > 0 && fileSize > uploadLimitWifi && uploadLimit3g > 0 && fileSize > uploadLimit3g);
        }

        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Compares in lower case with the default locale, but cuts the original string so that the
     * case of the result is kept. For root "/sdcard/Docs/", "/sdcard/docs/A/b.txt" gives
     * "A/b.txt", "/sdcard/Docs" gives "", and "/sdcard/Other" gives null.
     */
    String localPathToRelativePath(String localPath) {
        String localPathLC = localPath.toLowerCase(Locale.getDefault());
        String localRoot = getLocalRoot();
        String localRootLC = localRoot.toLowerCase(Locale.getDefault());

        // localRoot ends with "/" slash, localPath does not
        // strip any potential "/" slash to compare paths
        if (localRootLC.equals(localPathLC + "/")) return "";

        if (localPathLC.startsWith(localRootLC))
            return localPath.substring(localRoot.length());
        else return null;
    }

    /**
     * Expects localPath to lie inside the local root; the relative part is added to the remote
     * root, which always ends with "/".
     */
    String localPathToRemotePath(String localPath) {
        String relativePath = localPathToRelativePath(localPath);
        return getRemoteRoot() + relativePath;
    }

    public o openOrCreateSyncItemDb() {
        return o.x(this);
    }

    boolean rejectsLocalPath(String path) {
        return !acceptsLocalPath(path);
    }

    boolean rejectsLocalPath(of0 localItem) {
        return !this.acceptsLocalPath(localItem);
    }

    String remotePathToLocalPath(String remotePath) {
        String relPath = remotePathToRelativePath(remotePath);
        return getLocalRoot() + relPath;
    }

    /**
     * Works the same way as localPathToRelativePath but against the remote root: "" for the root
     * itself, null for a path outside it.
     */
    String remotePathToRelativePath(String remotePath) {
        String remotePathLC = remotePath.toLowerCase(Locale.getDefault());
        String remoteRoot = getRemoteRoot();
        String remoteRootLC = remoteRoot.toLowerCase(Locale.getDefault());

        // remoteRoot ends with "/" slash, remotePath does not
        // strip any potential "/" slash to compare paths
        if (remoteRootLC.equals(remotePathLC + "/")) return "";

        if (remotePathLC.startsWith(remoteRootLC))
            return remotePath.substring(remoteRoot.length());
        else return null;
    }

    /**
     * When limits are split again, existing 3G values are kept; only null ones are seeded with the
     * current Wi-Fi limits.
     */
    public void set3gSizeLimitsSameAsWifi(boolean b) {
        if (b) {
            uploadSizeLimit3g = null;
            downloadSizeLimit3g = null;
        }
        else {
            if (uploadSizeLimit3g == null) uploadSizeLimit3g = getUploadFileSizeLimitWifi();
            if (downloadSizeLimit3g == null) downloadSizeLimit3g = getDownloadFileSizeLimitWifi();
        }
    }

    public void setAutosync3gRoaming(boolean autosync3gRoaming) {
        this.autosync3gRoaming = autosync3gRoaming;
    }

    public void setAutosyncChargingOnly(boolean autosyncChargingOnly) {
        this.autosyncChargingOnly = autosyncChargingOnly;
    }

    public void setAutosyncEnabled(boolean autosyncEnabled) {
        this.autosyncEnabled = autosyncEnabled;
    }

    public void setAutosyncMinBat(int autosyncMinBat) {
        this.autosyncMinBat = autosyncMinBat;
    }

    public void setAutosyncNetworkType(int autosyncNetworkType) {
        this.autosyncNetworkType = autosyncNetworkType;
    }

    public void setAutosyncWifiAllowlist(String[] autosyncWifiAllowlist) {
        this.autosyncWifiAllowlist = autosyncWifiAllowlist;
    }

    public void setDeleteEmptySubdirs(boolean deleteEmptySubdirs) {
        this.deleteEmptySubdirs = deleteEmptySubdirs;
    }

    public void setDownloadFileSizeLimit3g(long downloadSizeLimit3g) {
        this.downloadSizeLimit3g = downloadSizeLimit3g;
    }

    public void setDownloadFileSizeLimitWifi(long downloadSizeLimit) {
        this.downloadSizeLimit = downloadSizeLimit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExcludeHiddenFiles(boolean b) {
        this.excludeHiddenFiles = b;
    }

    public void setExcludeNamePatterns(String patterns) {
        this.excludeNamePatterns = patterns;
    }

    public void setExcludeSubdirs(boolean excludeSubdirs) {
        this.excludeSubdirs = excludeSubdirs;
    }

    public void setIncludeNamePatterns(String patterns) {
        this.includeNamePatterns = patterns;
    }

    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    public void setLocalFolderErrorMessage(String localFolderErrorMessage) {
        this.localFolderErrorMessage = localFolderErrorMessage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOverrideSyncOptions(boolean overrideSyncOptions) {
        // Only on a switch from off to on, the current global values are copied into the pair's
        // fields. They are read before the flag changes, so the getters still return the global
        // settings. The 3G limits are reset to follow Wi-Fi, and switching off keeps the fields,
        // which are then ignored.
        if (!this.overrideSyncOptions && overrideSyncOptions) {
            this.uploadSizeLimit = getUploadFileSizeLimitWifi();
            this.downloadSizeLimit = getDownloadFileSizeLimitWifi();
            this.uploadSizeLimit3g = null;
            this.downloadSizeLimit3g = null;
            this.autosyncEnabled = getAutosyncEnabled();
            this.autosyncNetworkType = getAutosyncNetworkType();
            this.autosyncWifiAllowlist = getAutosyncWifiAllowlist();
            this.autosync3gRoaming = getAutosync3gRoaming();
            this.autosyncChargingOnly = getAutosyncChargingOnly();
            this.autosyncMinBat = getAutosyncMinBat();
        }
        this.overrideSyncOptions = overrideSyncOptions;
    }

    public void setRemoteAccountId(String remoteAccountId) {
        this.remoteAccountId = remoteAccountId;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    public void setRemoteFolderErrorMessage(String remoteFolderErrorMessage) {
        this.remoteFolderErrorMessage = remoteFolderErrorMessage;
    }

    public void setSyncMethod(SyncMethod syncMethod) {
        this.syncMethod = syncMethod;
    }

    public void setUploadFileSizeLimit3g(long uploadSizeLimit3g) {
        this.uploadSizeLimit3g = uploadSizeLimit3g;
    }

    public void setUploadFileSizeLimitWifi(long uploadSizeLimit) {
        this.uploadSizeLimit = uploadSizeLimit;
    }

    public void setWaitBeforeDelete(long waitBeforeDelete) {
        this.waitBeforeDelete = waitBeforeDelete;
    }

    /**
     * Both overloads pass the name to settings.e0, which needs the settings field restored after
     * Java deserialization.
     */
    boolean shouldAlwaysIgnore(String fileName) {
        return settings.e0(fileName);
    }

    boolean shouldAlwaysIgnore(of0 localFile) {
        return settings.e0(localFile.q());
    }

    boolean shouldIgnore(String fileName) {
        return settings.f0(fileName);
    }
    /**
     * A null account leaves both account fields null; the JSON factories use this form. Each
     * construction, including those made while parsing, raises lastId by one.
     */
    public SyncPair(w13 account) {
        if (account != null) {
            this.remoteAccountType = account.g();
            this.remoteAccountId = account.e();
        }
    }

    /**
     * Uses the same builder as setSyncPairs, so the output has the stored format of a single pair.
     */
    public String toJson() {
        return getGsonBuilder().b().s(this);
    }

    @Override
    public String toString() {
        // Lists the fields that equals compares, and leaves out name, the allowlist and the
        // transient fields.
        return "SyncPair{" +
                "id=" + id +
                ", localFolder='" + localFolder + '\'' +
                ", remoteAccountType='" + remoteAccountType + '\'' +
                ", remoteAccountId='" + remoteAccountId + '\'' +
                ", remoteFolder='" + remoteFolder + '\'' +
                ", syncMethod=" + syncMethod +
                ", waitBeforeDelete=" + waitBeforeDelete +
                ", excludeHiddenFiles=" + excludeHiddenFiles +
                ", excludeSubdirs=" + excludeSubdirs +
                ", deleteEmptySubdirs=" + deleteEmptySubdirs +
                ", includeNamePatterns='" + includeNamePatterns + '\'' +
                ", excludeNamePatterns='" + excludeNamePatterns + '\'' +
                ", overrideSyncOptions=" + overrideSyncOptions +
                ", uploadSizeLimit=" + uploadSizeLimit +
                ", downloadSizeLimit=" + downloadSizeLimit +
                ", uploadSizeLimit3g=" + uploadSizeLimit3g +
                ", downloadSizeLimit3g=" + downloadSizeLimit3g +
                ", autosyncEnabled=" + autosyncEnabled +
                ", autosyncNetworkType=" + autosyncNetworkType +
                ", autosync3gRoaming=" + autosync3gRoaming +
                ", autosyncChargingOnly=" + autosyncChargingOnly +
                ", autosyncMinBat=" + autosyncMinBat +
                ", enabled=" + enabled +
                '}';
    }}
