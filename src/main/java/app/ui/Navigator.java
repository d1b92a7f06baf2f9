package app.ui;

import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.mega.MegaAccount;

/**
 * Entry points the screens share.
 */
public final class Navigator {
    public static final AccountHolder accountHolder = new AccountHolder();
    public static final Navigator companion = new Navigator();

    private BillingManager billingManager;

    private Navigator() {
    }

    public synchronized BillingManager getBillingManager() {
        if (billingManager == null) {
            billingManager = new BillingManager(AppContextHolder.INSTANCE.getAppContext());
        }
        return billingManager;
    }

    public static final class AccountHolder {
        private AccountHolder() {
        }

        /** The account types the current edition allows. */
        public AccountTypes current() {
            return new AccountTypes(SystemInfo.Companion.getInstance().isPro());
        }
    }

    /**
     * The app's own cloud is open to every edition; other account types need the pro edition
     * (ultimate includes pro).
     */
    public static final class AccountTypes {
        private final boolean pro;

        AccountTypes(boolean pro) {
            this.pro = pro;
        }

        public boolean isAccountTypeEnabled(String accountType) {
            return MegaAccount.TYPE.equals(accountType) || pro;
        }
    }
}
