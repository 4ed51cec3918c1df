/*
 * A LinearLayout that adds one banner ad view to itself on request. loadAd starts an AsyncTask
 * whose background step does nothing, so every check and the view building run in onPostExecute on
 * the main thread. The banner built there is stored in adView, which the ad listener and
 * startShakeAnimation then share. The Context captured in the constructor serves the connectivity
 * lookup, the animation and the ad view.
 */
package com.prilaria.scanner.smsc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class AdContainer extends LinearLayout {

    /**
     * Stays null until loadAd builds a banner; startShakeAnimation dereferences it, so it must
     * only run after that, as it does from onAdLoaded.
     */
    public com.google.android.gms.ads.AdView adView = null;
    Context context = null;
    com.google.android.gms.ads.AdListener adListener = null;

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Returns true whenever an active NetworkInfo exists; its connection state is not checked,
     * only that the lookup did not return null.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public void startShakeAnimation() {
        // The shake runs only on API level 11 (HONEYCOMB) and above; on older versions the banner
        // simply becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shakeanim));
        }
    }

    public void loadAd() {
        // The background step returns null without doing any work, so the task only defers
        // onPostExecute to the main thread after execute is called.
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Only add a banner once, when ads are enabled and a network is available
                if (!ImageStore.getInstance(context).checkAdFree()) {
                    if (isNetworkAvailable()) {
                        // Subscribers get no banner even when the store is not ad-free; both flags
                        // are read afresh on each call.
                        if (!MainActivity.isSubscribed) {
                            // Any existing child, including a banner added by an earlier call,
                            // stops a second one from being built, so repeated loadAd calls add
                            // nothing.
                            if(getChildCount()==0) {
                                adView = new com.google.android.gms.ads.AdView(context);
                                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                                adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                                // Wrap-content size with horizontal centring keeps the banner at
                                // its own width in the middle of this container.
                                android.widget.LinearLayout.LayoutParams adViewParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                                adViewParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                                adView.setLayoutParams(adViewParams);
                                // Hidden until the listener reports a loaded ad
                                adView.setVisibility(GONE);

                                // A failed load leaves the banner GONE; only onAdLoaded makes it visible
                                // and starts the shake.
                                adListener = new com.google.android.gms.ads.AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                        super.onAdFailedToLoad(errorCode);
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        adView.setVisibility(VISIBLE);
                                        startShakeAnimation();
                                        super.onAdLoaded();
                                    }
                                };
                                adView.setAdListener(adListener);
                                // Added while still GONE, so the banner takes no space in the
                                // layout until onAdLoaded runs.
                                addView(adView);
                            }

                        }
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
}
