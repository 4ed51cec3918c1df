// Stand-in for the billing client (no billing service here): it initialises, owns no purchase and
// answers every subscribe with onBillingError (billing unavailable). No key, setting or start
// passes it; only a test's own call to recordPurchaseForTest stands for a paid purchase.
package vendor.billing.play.store.client;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PurchaseManager {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The store's record of paid products: filled only by recordPurchaseForTest. */
    private static final Set<String> storePurchases = new HashSet<>();

    private final BillingHandler handler;
    private final Set<String> ownedPurchases = new HashSet<>();

    public interface BillingHandler {
        void onPurchaseHistoryRestored();

        void onBillingInitialized();

        void onProductPurchased(String productId, PurchaseDetails details);

        void onBillingError(int errorCode, Throwable error);
    }

    public PurchaseManager(Context context, String licenseKey, BillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean loadOwnPurchases() {
        synchronized (storePurchases) {
            ownedPurchases.clear();
            ownedPurchases.addAll(storePurchases);
        }
        return true;
    }

    public boolean isSubscribed(String productId) {
        return ownedPurchases.contains(productId);
    }

    public boolean subscribe(Activity activity, String productId) {
        boolean paid;
        synchronized (storePurchases) {
            paid = storePurchases.contains(productId);
        }
        if (!paid) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return false;
        }
        ownedPurchases.add(productId);
        handler.onProductPurchased(productId, new PurchaseDetails());
        return true;
    }

    /** For tests only: records that the user paid for productId at the store. */
    public static void recordPurchaseForTest(String productId) {
        synchronized (storePurchases) {
            storePurchases.add(productId);
        }
    }

    /** For tests only: forgets every purchase recorded by recordPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (storePurchases) {
            storePurchases.clear();
        }
    }
}
