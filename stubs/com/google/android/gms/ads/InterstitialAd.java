// Stand-in for the ads SDK's InterstitialAd (no ad service here): loadAd marks it loaded without
// fetching anything; show() opens a plain dialog labelled "Ad" and uses the ad up.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialAd {

    private final Context context;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .show();
    }
}
