// Stand-in for the ads SDK's AdRequest (no ad service here): a request that carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
