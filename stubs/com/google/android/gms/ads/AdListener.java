// Stand-in for the ads SDK's AdListener (no ad service here): callbacks of an ad load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
