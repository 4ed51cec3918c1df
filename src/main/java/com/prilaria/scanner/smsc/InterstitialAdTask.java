package com.prilaria.scanner.smsc;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds a loaded interstitial ad and shows it once a finished edit arms it, for users who are not
 * subscribed.
 */
public class InterstitialAdTask {

    public boolean armed = false;
    private final InterstitialAd interstitialAd;

    public InterstitialAdTask(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad when armed, loaded and the user is not subscribed; showing it disarms the task.
     */
    public void showAdIfReady() {
        if (armed && interstitialAd.isLoaded() && !MainActivity.isSubscribed) {
            armed = false;
            interstitialAd.show();
        }
    }
}
