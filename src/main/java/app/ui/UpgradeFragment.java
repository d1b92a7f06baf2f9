/*
 * Shows three upgrade offers (noads, pro, ultimate) between a header and a footer, and marks each
 * row as owned or priced from billing data. onActivityCreated builds the items and the adapter
 * into the binding's RecyclerView, then calls updateProductPrices once. Later calls arrive as
 * EventBus PurchaseUpdate events while the fragment is registered, from onStart to onStop.
 * updateProductPrices changes the shared UpgradeItem objects by fixed index and then notifies the
 * adapter, whose holders rebind their views and start a purchase on click. When the showMenu
 * argument is set, a menu is added and its sync item is refreshed through MenuController.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.cylenex.megasync.R;
import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.SystemInfo;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UpgradeFragment extends Fragment {
    public static final Companion Companion = new Companion();

    /**
     * Read from the arguments in onCreate, false when there are none, and checked when the view is
     * created and when the menu is built.
     */
    private boolean showMenu;

    /**
     * Set only when the menu is inflated and stays null otherwise, yet it is still passed to
     * MenuController in onStart and on sync events.
     */
    private MenuItem menuItem;

    private void setupMenu() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            // Because the provider is tied to the view lifecycle at RESUMED, it is added once the
            // view resumes and taken away when the view lifecycle drops below that state.
            activity.addMenuProvider(new MenuProvider() {
                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    // Clearing first removes items already in the menu, so when showMenu is true
                    // only the upgrade menu is left.
                    menu.clear();
                    if (showMenu) {
                        menuInflater.inflate(R.menu.upgrade_menu, menu);
                        menuItem = menu.findItem(R.id.syncMenu);
                        MenuController.INSTANCE.updateSyncMenuItem(menuItem);
                    }
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    // Returning false leaves every selection unconsumed, so other handlers can act
                    // on it.
                    return false;
                }
            }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

    /**
     * The order is a contract: updateProductPrices reads index 0 as noads, 1 as pro and 2 as
     * ultimate, so any reorder must change those indexes too. Each item's product id starts as its
     * key here, and for ultimate it may be replaced later.
     */
    private final UpgradeItemAdapter buildUpgradeItems() {
        ArrayList<UpgradeItem> items = new ArrayList<>();

        String title = getString(R.string.upgrade_noads_title);

        String description = getString(R.string.upgrade_noads_description);
        items.add(new UpgradeItem("noads", title, description));

        // The builder fills the named placeholder in the resource text, and toString turns the
        // result into the plain string the item stores.
        description = MessageBuilder.forResource(requireContext(), R.string.upgrade_pro_description).put("cloud_name", getString(R.string.cloud_name)).build().toString();

        title = getString(R.string.upgrade_pro_title);
        items.add(new UpgradeItem("pro", title, description));

        description = MessageBuilder.forResource(requireContext(), R.string.upgrade_ultimate_description).put("app_name_pro", getString(R.string.app_name_pro)).put("cloud_name", getString(R.string.cloud_name)).build().toString();
        title = getString(R.string.upgrade_ultimate_title);
        items.add(new UpgradeItem("ultimate", title, description));

        // Reads the binding, so this must run after onCreateView has set it.
        RecyclerView recyclerView = getBinding().recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        UpgradeItemAdapter upgradeItemAdapter = new UpgradeItemAdapter(items);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The parent supplies layout params only; passing false keeps the header unattached so
        // that it can later be placed as a RecyclerView row.
        UpgradeHeaderBinding headerBinding = UpgradeHeaderBinding.inflate(layoutInflater, getBinding().recyclerView, false);
        headerBinding.headerText.setText(MessageBuilder.forResource(requireContext(), R.string.upgrade_header).put("app_name", getString(R.string.app_name)).build());

        UpgradeFooterBinding footerBinding = UpgradeFooterBinding.inflate(layoutInflater, getBinding().recyclerView, false);
        TextView textView = footerBinding.linkText;
        // Builds an anchor whose href is the upgrade info URL and whose text is the link label;
        // the LinkMovementMethod set below makes the link respond to taps.
        String format = String.format("<a href=\"%s\">%s</a>", AppDialogs.instance.getUpgradeInfoUrl(), getString(R.string.upgrade_link_text));
        textView.setText(HtmlCompat.fromHtml(format, HtmlCompat.FROM_HTML_MODE_LEGACY));
        footerBinding.linkText.setMovementMethod(LinkMovementMethod.getInstance());
        ConstraintLayout constraintLayout = footerBinding.getRoot();
        addFooter(constraintLayout);

        // The wrapper becomes the RecyclerView adapter, while the inner adapter is returned so
        // that items can still be reached by position.
        HeaderFooterAdapter adapter = new HeaderFooterAdapter(upgradeItemAdapter, headerBinding.getRoot(), footerBinding.getRoot());
        getBinding().recyclerView.setAdapter(adapter);

        return upgradeItemAdapter;
    }

    /**
     * Empty by default; a subclass can override it to work with the footer root before the footer
     * is handed to the adapter.
     */
    protected void addFooter(View view) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public final void updateProductPrices(BillingManager.PurchaseUpdate update) {
        String productId;

        SystemInfo systemInfo = SystemInfo.Companion.getInstance();
        if (systemInfo.isUltimate()) {
            getUpgradeItemAdapter().getItem(0).setOwned(true);
            getUpgradeItemAdapter().getItem(1).setOwned(true);
            getUpgradeItemAdapter().getItem(2).setOwned(true);
        } else if (systemInfo.isPro()) {
            getUpgradeItemAdapter().getItem(0).setOwned(true);
            getUpgradeItemAdapter().getItem(1).setOwned(true);
        } else if (systemInfo.isNoAds()) {
            getUpgradeItemAdapter().getItem(0).setOwned(true);
        }

        BillingManager billingManager = Navigator.companion.getBillingManager();
        // When no details come back, the item keeps whatever discount title it already had.
        ProductDetails productDetails = billingManager.getProductDetails("noads");
        if (productDetails != null) {
            UpgradeItem noadsItem = getUpgradeItemAdapter().getItem(0);
            noadsItem.setDiscountTitle(billingManager.getFormattedPrice(productDetails));
        }

        productDetails = billingManager.getProductDetails("pro");
        if (productDetails != null) {
            UpgradeItem proItem = getUpgradeItemAdapter().getItem(1);
            proItem.setDiscountTitle(billingManager.getFormattedPrice(productDetails));
        }

        // Pro owners are offered the discounted upgrade to ultimate
        productId = systemInfo.isPro() ? "ultimate_pro" : "ultimate";
        // Whichever product's details are found go to item 2, and its product id is taken from
        // those details so that a click buys that exact product. For example, a pro owner's row
        // gets ultimate_pro with its price, plus a message that quotes the full ultimate price.
        productDetails = billingManager.getProductDetails(productId);
        if (productDetails != null) {
            UpgradeItem ultimateItem = getUpgradeItemAdapter().getItem(2);
            String baseProductId = productDetails.getProductId();
            ultimateItem.setProductId(baseProductId);
            ultimateItem.setDiscountTitle(billingManager.getFormattedPrice(productDetails));
            if (systemInfo.isPro()) {
                ProductDetails baseUpgradeDetails = billingManager.getProductDetails("ultimate");
                if (baseUpgradeDetails != null) {
                    ultimateItem.setDiscountMessage(MessageBuilder.forResource(requireContext(), R.string.upgrade_discount_message).put("price", billingManager.getFormattedPrice(baseUpgradeDetails)).build().toString());
                }
            }
        }

        // Signals that the items have changed once every field above has been updated.
        getUpgradeItemAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setBinding must run before any getBinding call, and the returned root becomes the
        // fragment's view.
        UpgradeFragmentBinding binding = UpgradeFragmentBinding.inflate(inflater, container, false);
        setBinding(binding);
        return getBinding().getRoot();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so price and sync events reach the fragment only
        // while it is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onSyncStartStop(SyncState.StateChangedEvent event) {
        // menuItem is null whenever the menu is off or has not been inflated yet.
        MenuController.INSTANCE.updateSyncMenuItem(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            showMenu = bundle.getBoolean("showMenu", false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getViewLifecycleOwner is only usable once the view exists, which is why the menu is set
        // up here rather than in onCreate.
        if (showMenu) {
            setupMenu();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By now the binding exists. The adapter must be stored before updateProductPrices, which
        // reads it through getUpgradeItemAdapter.
        UpgradeItemAdapter adapter = buildUpgradeItems();
        setUpgradeItemAdapter(adapter);
        updateProductPrices(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering twice would make EventBus throw, so the case is recorded to Crashlytics
        // instead and the existing registration is kept.
        if (EventBus.getDefault().isRegistered(this)) {
            FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }
        // Sync events that happened while the fragment was stopped were not received, so the item
        // is refreshed on each start.
        MenuController.INSTANCE.updateSyncMenuItem(menuItem);
    }

    /**
     * Throws UninitializedPropertyAccessException when read before setBinding, and the null return
     * after that throw is never reached.
     */
    protected final UpgradeFragmentBinding getBinding() {
        UpgradeFragmentBinding upgradeFragmentBinding = binding;
        if (upgradeFragmentBinding != null) {
            return upgradeFragmentBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    /**
     * Throws UninitializedPropertyAccessException when read before setUpgradeItemAdapter.
     */
    protected final UpgradeItemAdapter getUpgradeItemAdapter() {
        UpgradeItemAdapter upgradeItemAdapter = this.upgradeItemAdapter;
        if (upgradeItemAdapter != null) {
            return upgradeItemAdapter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("upgradeItemAdapter");
        return null;
    }

    protected final void setBinding(UpgradeFragmentBinding upgradeFragmentBinding) {
        binding = upgradeFragmentBinding;
    }

    protected final void setUpgradeItemAdapter(UpgradeItemAdapter upgradeItemAdapter) {
        this.upgradeItemAdapter = upgradeItemAdapter;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    protected UpgradeFragmentBinding binding;
    protected UpgradeItemAdapter upgradeItemAdapter;

    /**
     * Keeps the same list object it was given, so changes to its items made by updateProductPrices
     * show up on the next bind.
     */
    public final class UpgradeItemAdapter extends RecyclerView.Adapter {
        private final ArrayList items;

        public UpgradeItemAdapter(ArrayList itemList) {
            super();
            items = itemList;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only ItemViewHolder for this
            // adapter.
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemFolderPairBinding binding = ItemFolderPairBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ItemViewHolder(binding);
        }

        /**
         * Throws IndexOutOfBoundsException for any position outside the list, which
         * buildUpgradeItems fills with three items, 0 to 2.
         */
        public final UpgradeItem getItem(int position) {
            return (UpgradeItem) items.get(position);
        }

        public void bindItem(ItemViewHolder itemViewHolder, int position) {
            itemViewHolder.bind((UpgradeItem) items.get(position));
        }

        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ItemFolderPairBinding binding;
            private UpgradeItem item;

            public ItemViewHolder(ItemFolderPairBinding itemFolderPairBinding) {
                super(itemFolderPairBinding.getRoot());
                binding = itemFolderPairBinding;
            }

            /**
             * Does nothing when the fragment has no activity; otherwise it buys the item's current
             * product id, which may be ultimate_pro.
             */
            private void onUpgradeClick(UpgradeFragment upgradeFragment, UpgradeItem upgradeItem, View view) {
                FragmentActivity activity = upgradeFragment.getActivity();
                if (activity != null) {
                    Navigator.companion.getBillingManager().purchase(activity, upgradeItem.getProductId());
                }
            }

            public final void bind(UpgradeItem upgradeItem) {
                // A null item leaves the holder's views showing whatever they showed before.
                if (upgradeItem == null) {
                    return;
                }
                item = upgradeItem;
                binding.titleText.setText(upgradeItem.getTitle());
                binding.detailText.setText(upgradeItem.getDescription());
                // An owned row shows the image, hides the button and clears both click listeners,
                // so it cannot start a second purchase. Each branch resets every view because a
                // recycled holder may still carry another item's state.
                if (upgradeItem.isOwned()) {
                    binding.imageView.setVisibility(View.VISIBLE);
                    binding.fab.hide();
                    itemView.setOnClickListener(null);
                    binding.fab.setOnClickListener(null);
                    binding.statusText.setText(R.string.upgrade_purchased);
                    binding.itemDiscountMessage.setText(null);
                    binding.itemDiscountMessage.setVisibility(View.GONE);
                } else {
                    binding.imageView.setVisibility(View.GONE);
                    binding.fab.show();
                    UpgradeFragment fragment = UpgradeFragment.this;
                    // One listener serves both the whole row and the button.
                    View.OnClickListener listener = view -> {
                        onUpgradeClick(fragment, upgradeItem, view);
                    };
                    itemView.setOnClickListener(listener);
                    binding.fab.setOnClickListener(listener);
                    // The message shows only when both a price and a message exist. For example, a
                    // pro owner's ultimate row shows both, while a noads row with only a price
                    // hides the message view.
                    if (upgradeItem.getDiscountTitle() != null) {
                        binding.statusText.setText(upgradeItem.getDiscountTitle());
                        binding.itemDiscountMessage.setText(upgradeItem.getDiscountMessage());
                        View discountMessage = binding.itemDiscountMessage;
                        discountMessage.setVisibility((upgradeItem.getDiscountMessage() != null) ? View.VISIBLE : View.GONE);
                    } else {
                        // With no price yet, the status is blank and the message is hidden.
                        binding.statusText.setText(null);
                        binding.itemDiscountMessage.setText(null);
                        View discountMessage = binding.itemDiscountMessage;
                        discountMessage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Mutable row model: productId starts as the catalog key and may be replaced, discountTitle
     * holds a formatted price, and discountMessage holds an optional comparison note.
     */
    public static final class UpgradeItem {
        private String productId;
        private String title;
        private String description;
        private boolean owned;
        private String discountTitle;
        private String discountMessage;

        public UpgradeItem(String productId, String title, String description) {
            this.productId = productId;
            this.title = title;
            this.description = description;
        }

        public final String getDescription() {
            return description;
        }

        public final String getDiscountMessage() {
            return discountMessage;
        }

        public final String getDiscountTitle() {
            return discountTitle;
        }

        public final String getProductId() {
            return productId;
        }

        public final boolean isOwned() {
            return owned;
        }

        public final String getTitle() {
            return title;
        }

        public final void setDiscountMessage(String discountMessage) {
            this.discountMessage = discountMessage;
        }

        public final void setDiscountTitle(String discountTitle) {
            this.discountTitle = discountTitle;
        }

        public final void setProductId(String productId) {
            this.productId = productId;
        }

        public final void setOwned(boolean owned) {
            this.owned = owned;
        }
    }
}
