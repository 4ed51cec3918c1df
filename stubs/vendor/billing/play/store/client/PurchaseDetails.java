// Stand-in for the billing client's purchase details (no billing service here): the product bought.
package vendor.billing.play.store.client;

public class PurchaseDetails {

    public final String productId;

    public PurchaseDetails(String productId) {
        this.productId = productId;
    }
}
