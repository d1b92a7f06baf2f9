/*
 * Maps each subscriber class to a precomputed list of its event-handler methods, giving each
 * method's name, event type and delivery thread mode. A static initializer builds every entry
 * once, when the class is initialized, through register, which keys the map by subscriber class.
 * getSubscriberInfo then answers each lookup with a single map read and returns null for any class
 * without an entry. Apart from that initialization the map is only read, so no call order is
 * needed beyond loading the class.
 */
package app.ui;

import com.cylenex.autosync.ads.AdCardView;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.folderpair.FolderPairsFragment;
import com.cylenex.autosync.settings.AccountListActivity;
import com.cylenex.autosync.settings.ConnectAccountActivity;
import com.cylenex.autosync.setup.SetupActivity;
import com.cylenex.autosync.status.StatusFragment;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventFragment;
import com.cylenex.mega.MegaLoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Written only inside the static initializer, and the JVM's class-initialization guarantee
     * makes those writes visible to any thread that later reads through getSubscriberInfo. After
     * initialization this unsynchronized HashMap is only read.
     */
    private static final Map<Class<?>, SubscriberInfo> infoMap = new HashMap<Class<?>, SubscriberInfo>();

    static {
        // Each entry pairs a subscriber class with its handler array. Fourteen classes are
        // registered, each once, so no entry replaces another. Method names are plain strings, so
        // nothing ties them to the real methods at compile time.
        register(new SimpleSubscriberInfo(UpgradeFragment.class, true, new SubscriberMethodInfo[] {
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
                // / updateProductPrices(BillingManager.PurchaseUpdate)
                new SubscriberMethodInfo("updateProductPrices", BillingManager.PurchaseUpdate.class, ThreadMode.MAIN),
        }));

        // TestFolderPairSetup and several event types are written fully qualified because they are
        // not imported into this file.
        register(new SimpleSubscriberInfo(com.cylenex.autosync.setup.TestFolderPairSetup.class, true, new SubscriberMethodInfo[] {
                // / onTestFolderPairCreated(TestFolderPairSetup.TestFolderPairCreatedEvent)
                new SubscriberMethodInfo("onTestFolderPairCreated", com.cylenex.autosync.setup.TestFolderPairSetup.TestFolderPairCreatedEvent.class, ThreadMode.MAIN),
        }));

        register(new SimpleSubscriberInfo(SyncEventFragment.class, true, new SubscriberMethodInfo[] {
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
        }));

        // MainActivity and BaseActivity get separate entries, and lookup matches the exact class,
        // so BaseActivity's onUpgradeCompletedEvent is not listed under MainActivity here.
        register(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
                // / onRequestFocusSyncHistoryTab(FocusSyncHistoryTabEvent)
                new SubscriberMethodInfo("onRequestFocusSyncHistoryTab", FocusSyncHistoryTabEvent.class, ThreadMode.MAIN),
                // / onUpgradeDetectedEvent(BillingManager.UpgradeDetectedEvent)
                new SubscriberMethodInfo("onUpgradeDetectedEvent", BillingManager.UpgradeDetectedEvent.class, ThreadMode.MAIN),
                // / onAppConfigUpdated(com.cylenex.autosync.app.AppUpdateState.AppConfigUpdatedEvent)
                new SubscriberMethodInfo("onAppConfigUpdated", com.cylenex.autosync.app.AppUpdateState.AppConfigUpdatedEvent.class, ThreadMode.MAIN),
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
        }));

        register(new SimpleSubscriberInfo(ConnectAccountActivity.class, true, new SubscriberMethodInfo[] {
                // / onAccountAdded(AccountAddedEvent)
                new SubscriberMethodInfo("onAccountAdded", AccountAddedEvent.class, ThreadMode.MAIN),
                // / onAuthenticationErrorMessage(AuthHelper.AuthenticationErrorEvent)
                new SubscriberMethodInfo("onAuthenticationErrorMessage", AuthHelper.AuthenticationErrorEvent.class, ThreadMode.MAIN),
        }));

        register(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
                // / onUpgradeCompletedEvent(BillingManager.UpgradeCompletedEvent)
                new SubscriberMethodInfo("onUpgradeCompletedEvent", BillingManager.UpgradeCompletedEvent.class, ThreadMode.MAIN),
        }));

        // onRemoteAccountUpdated appears twice with different event types, an overload in which
        // each entry is told apart by its event class. For onSyncStateChanged the event type is
        // SyncState itself, not a nested event class.
        register(new SimpleSubscriberInfo(StatusFragment.class, true, new SubscriberMethodInfo[] {
                // / onSyncStateChanged(SyncState)
                new SubscriberMethodInfo("onSyncStateChanged", SyncState.class, ThreadMode.MAIN),
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
                // / onAppConfigUpdated(com.cylenex.autosync.app.AppUpdateState.AppConfigUpdatedEvent)
                new SubscriberMethodInfo("onAppConfigUpdated", com.cylenex.autosync.app.AppUpdateState.AppConfigUpdatedEvent.class, ThreadMode.MAIN),
                // / onRemoteAccountUpdated(RemoteAccountUpdatedEvent)
                new SubscriberMethodInfo("onRemoteAccountUpdated", RemoteAccountUpdatedEvent.class, ThreadMode.MAIN),
                // / onRemoteAccountUpdated(AccountLogoutEvent)
                new SubscriberMethodInfo("onRemoteAccountUpdated", AccountLogoutEvent.class, ThreadMode.MAIN),
        }));

        // Both handled events are classes nested in MegaLoginActivity itself.
        register(new SimpleSubscriberInfo(MegaLoginActivity.class, true, new SubscriberMethodInfo[] {
                // / onAccountLoggedIn(MegaLoginActivity.AccountLoggedInEvent)
                new SubscriberMethodInfo("onAccountLoggedIn", MegaLoginActivity.AccountLoggedInEvent.class, ThreadMode.MAIN),
                // / onMFARequired(MegaLoginActivity.MfaRequiredEvent)
                new SubscriberMethodInfo("onMFARequired", MegaLoginActivity.MfaRequiredEvent.class, ThreadMode.MAIN),
        }));

        register(new SimpleSubscriberInfo(AccountFetcher.class, true, new SubscriberMethodInfo[] {
                // / onAccountFetched(AccountFetcher.AccountFetchedEvent)
                new SubscriberMethodInfo("onAccountFetched", AccountFetcher.AccountFetchedEvent.class, ThreadMode.MAIN),
        }));

        register(new SimpleSubscriberInfo(AccountListActivity.class, true, new SubscriberMethodInfo[] {
                // / onAccountAdded(AccountAddedEvent)
                new SubscriberMethodInfo("onAccountAdded", AccountAddedEvent.class, ThreadMode.MAIN),
                // / onAuthenticationErrorMessage(AuthHelper.AuthenticationErrorEvent)
                new SubscriberMethodInfo("onAuthenticationErrorMessage", AuthHelper.AuthenticationErrorEvent.class, ThreadMode.MAIN),
        }));

        // AccountAddedEvent is handled here under the name onAccountConnected, not onAccountAdded
        // as in the account screens, so each string must follow its own class's method name.
        register(new SimpleSubscriberInfo(SetupActivity.class, true, new SubscriberMethodInfo[] {
                // / onAccountConnected(AccountAddedEvent)
                new SubscriberMethodInfo("onAccountConnected", AccountAddedEvent.class, ThreadMode.MAIN),
                // / onSetupFolderPair(FolderPairSetup.SetupFolderPairEvent)
                new SubscriberMethodInfo("onSetupFolderPair", com.cylenex.autosync.setup.FolderPairSetup.SetupFolderPairEvent.class, ThreadMode.MAIN),
                // / onSetupTestSyncPair(FolderPairOptions.SetupTestSyncPairEvent)
                new SubscriberMethodInfo("onSetupTestSyncPair", com.cylenex.autosync.setup.FolderPairOptions.SetupTestSyncPairEvent.class, ThreadMode.MAIN),
                // / onSetupMyOwnFolderPair(FolderPairOptions.SetupMyOwnFolderPairEvent)
                new SubscriberMethodInfo("onSetupMyOwnFolderPair", com.cylenex.autosync.setup.FolderPairOptions.SetupMyOwnFolderPairEvent.class, ThreadMode.MAIN),
                // / onSetupSkipFolderPair(FolderPairOptions.SetupSkipFolderPairEvent)
                new SubscriberMethodInfo("onSetupSkipFolderPair", com.cylenex.autosync.setup.FolderPairOptions.SetupSkipFolderPairEvent.class, ThreadMode.MAIN),
                // / onSetupDone(TestFolderPairSetup.SetupDoneEvent)
                new SubscriberMethodInfo("onSetupDone", com.cylenex.autosync.setup.TestFolderPairSetup.SetupDoneEvent.class, ThreadMode.MAIN),
                // / onStoragePermissionGranted(PermissionHelper.PermissionGrantedEvent)
                new SubscriberMethodInfo("onStoragePermissionGranted", com.cylenex.autosync.app.PermissionHelper.PermissionGrantedEvent.class, ThreadMode.MAIN),
        }));

        // AccountLogoutEvent goes to onAccountLogout here, while StatusFragment sends the same
        // event type to onRemoteAccountUpdated.
        register(new SimpleSubscriberInfo(FolderPairsFragment.class, true, new SubscriberMethodInfo[] {
                // / onShowFolderExistenceErrorMessages(FolderErrorsEvent)
                new SubscriberMethodInfo("onShowFolderExistenceErrorMessages", FolderPairsFragment.FolderErrorsEvent.class, ThreadMode.MAIN),
                // / onRemoteAccountUpdated(RemoteAccountUpdatedEvent)
                new SubscriberMethodInfo("onRemoteAccountUpdated", RemoteAccountUpdatedEvent.class, ThreadMode.MAIN),
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
                // / onAddFolderPairAction(FolderPairsFragment.AddFolderPairEvent)
                new SubscriberMethodInfo("onAddFolderPairAction", FolderPairsFragment.AddFolderPairEvent.class, ThreadMode.MAIN),
                // / onAccountLogout(AccountLogoutEvent)
                new SubscriberMethodInfo("onAccountLogout", AccountLogoutEvent.class, ThreadMode.MAIN),
        }));

        // This is the only BACKGROUND entry, and in EventBus that mode keeps delivery off the main
        // thread. Every other handler here uses MAIN and runs on the Android main thread.
        register(new SimpleSubscriberInfo(Monitor.class, true, new SubscriberMethodInfo[] {
                // / updateWatchers(Monitor.UpdateWatchersEvent)
                new SubscriberMethodInfo("updateWatchers", Monitor.UpdateWatchersEvent.class, ThreadMode.BACKGROUND),
        }));

        // Six classes declare onSyncStartStop for SyncState.StateChangedEvent, and AdCardView is
        // the sixth.
        register(new SimpleSubscriberInfo(AdCardView.class, true, new SubscriberMethodInfo[] {
                // / onSyncStartStop(SyncState.StateChangedEvent)
                new SubscriberMethodInfo("onSyncStartStop", SyncState.StateChangedEvent.class, ThreadMode.MAIN),
        }));
    }

    /**
     * put replaces any earlier entry for the same class, so registering a class twice keeps only
     * the last SubscriberInfo and does not merge the method lists.
     */
    private static void register(SubscriberInfo info) {
        infoMap.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class subscriberClass) {
        // Lookup matches the exact class, so a subclass of a registered subscriber finds nothing
        // unless it has its own entry. The if/else returns the same as the plain get, which is
        // null for an unregistered class.
        SubscriberInfo info = infoMap.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
