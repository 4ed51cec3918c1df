// Stand-in for the billing client's purchase details (no billing service here): the app reads none
// of them.
package vendor.billing.play.store.client;

public class PurchaseDetails {
}
