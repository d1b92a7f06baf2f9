package app.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's in-app purchases through Play Billing: the products' details and the purchase of one.
 * The events tell subscribers of new product or purchase data, a purchase found for the user, and
 * a purchase completed on this device. The products the user owns are handed to Purchases, from
 * which SystemInfo tells the edition.
 */
public final class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    /** The products of the upgrade screen; "ultimate_pro" is ultimate sold to pro owners. */
    private static final List<String> PRODUCT_IDS = Arrays.asList("noads", "pro", "ultimate", "ultimate_pro");

    private final BillingClient billingClient;
    private final Map<String, ProductDetails> productDetails = new ConcurrentHashMap<>();

    public BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * Once connected, the products' details and the user's purchases are asked for.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.warn("BillingManager: store not available: {} {}", result.getResponseCode(), result.getDebugMessage());
            return;
        }
        queryProductDetails();
        queryPurchases();
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : PRODUCT_IDS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.warn("BillingManager: no product details: {} {}", result.getResponseCode(), result.getDebugMessage());
                return;
            }
            for (ProductDetails details : detailsList) {
                productDetails.put(details.getProductId(), details);
            }
            EventBus.getDefault().post(new PurchaseUpdate());
        });
    }

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.warn("BillingManager: purchases not known: {} {}", result.getResponseCode(), result.getDebugMessage());
                return;
            }
            handlePurchases(purchases, false);
        });
    }

    /**
     * Null while the store has not given details of the product.
     */
    public ProductDetails getProductDetails(String productId) {
        return productDetails.get(productId);
    }

    public String getFormattedPrice(ProductDetails details) {
        return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public void purchase(FragmentActivity activity, String productId) {
        ProductDetails details = getProductDetails(productId);
        if (!billingClient.isReady() || details == null) {
            Logger.warn("BillingManager: store not available, can't purchase {}", productId);
            Toast.makeText(activity, R.string.upgrade_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.warn("BillingManager: purchase of {} not started: {} {}", productId, result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * The result of a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases, true);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.info("BillingManager: purchase cancelled");
        } else {
            Logger.warn("BillingManager: purchase failed: {} {}", result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * The products of completed purchases become the owned ones (a purchase flow adds to those
     * known, a query of the purchases gives them all); pending purchases count once completed.
     * Completed purchases are acknowledged to the store. New owned products are announced: as
     * completed when they come from a purchase flow, as detected otherwise.
     */
    private void handlePurchases(List<Purchase> purchases, boolean fromPurchaseFlow) {
        Set<String> owned = new LinkedHashSet<>();
        if (fromPurchaseFlow) {
            owned.addAll(Purchases.list());
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            owned.addAll(purchase.getProducts());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, ackResult -> {
                    if (ackResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Logger.warn("BillingManager: purchase of {} not acknowledged: {} {}", purchase.getProducts(), ackResult.getResponseCode(), ackResult.getDebugMessage());
                    }
                });
            }
        }
        boolean upgraded = !Purchases.list().containsAll(owned);
        Purchases.update(owned);
        EventBus.getDefault().post(new PurchaseUpdate());
        if (upgraded) {
            Logger.info("BillingManager: owned products {}", owned);
            EventBus.getDefault().post(fromPurchaseFlow ? new UpgradeCompletedEvent() : new UpgradeDetectedEvent());
        }
    }

    /** New product details or owned products. */
    public static final class PurchaseUpdate {
    }

    /** Owned products found that were not known before (a purchase made earlier or elsewhere). */
    public static final class UpgradeDetectedEvent {
    }

    /** A purchase made on this device has completed. */
    public static final class UpgradeCompletedEvent {
    }
}
