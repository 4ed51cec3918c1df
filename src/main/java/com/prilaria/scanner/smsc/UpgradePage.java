/*
 * Runs the subscription purchase screen. onCreate builds a PurchaseManager with a handler,
 * initializes it, and wires the subscribe button to start the purchase of PRODUCT_ID. Billing
 * answers only through the handler, which writes each outcome into the status text. Only
 * onProductPurchased changes state: it sets MainActivity's static isSubscribed flag and persists
 * it. An error, or an initialization that finds no subscription, leaves everything as it was.
 */
package com.prilaria.scanner.smsc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import vendor.billing.play.store.client.PurchaseDetails;
import vendor.billing.play.store.client.PurchaseManager;

/**
 * Offers the monthly subscription through billing and shows billing's answer. Only a completed
 * purchase makes the user subscribed.
 */
public class UpgradePage extends AppCompatActivity {

    /**
     * The one product that both the ownership check and the subscribe call use.
     */
    static final String PRODUCT_ID = "com.prilaria.scanner.smsc.unlimited.scans.monthly";

    PurchaseManager billingProcessor = null;
    TextView statusText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_page);
        setTitle(R.string.upgrade_title);
        statusText = (TextView) findViewById(R.id.upgrade_status);

        billingProcessor = new PurchaseManager(this, "YOUR_PLAY_LICENSE_KEY", new PurchaseManager.BillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingInitialized() {
                // Owned purchases are loaded before isSubscribed is asked, so the check runs
                // against them; with no subscription the status text is left untouched.
                billingProcessor.loadOwnPurchases();
                if (billingProcessor.isSubscribed(PRODUCT_ID)) {
                    statusText.setText("You are subscribed.");
                }
            }

            @Override
            public void onProductPurchased(String productId, PurchaseDetails details) {
                // The same cached flag MainActivity reads at start.
                MainActivity.isSubscribed = true;
                // Stored in the default shared preferences under "issubscriped", not in the
                // "Settings" file that SettingsActivity uses.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UpgradePage.this).edit();
                editor.putBoolean("issubscriped", true);
                editor.commit();
                statusText.setText("Thank you! You are subscribed.");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                statusText.setText("Purchase not completed: billing is unavailable (error " + errorCode + ").");
            }
        });
        // Called after the field is assigned, so the handler's use of billingProcessor in
        // onBillingInitialized finds it set.
        billingProcessor.initialize();

        findViewById(R.id.upgrade_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingProcessor.subscribe(UpgradePage.this, PRODUCT_ID);
            }
        });
    }
}
