// Stand-in for the Google Mobile Ads SDK, which can't be had here: an ad request. Nothing is ever
// sent anywhere, so the test device ids given to the builder have no use and are not kept.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
