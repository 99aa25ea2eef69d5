// Stand-in for the Google Mobile Ads SDK, which can't be had here: a full-screen ad that fetches
// nothing. loadAd finishes at once on the caller's thread (so isLoading() is false again when it
// returns, and AdmobManager's background wait on isLoading() ends) and reports onAdLoaded.
// show() on a loaded ad reports onAdOpened, marks it not loaded (an ad is shown once), and, as
// nothing is put on screen, reports onAdClosed right away. show() on an ad that is not loaded
// does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private volatile String adUnitId;
    private volatile AdListener adListener;
    // read by AdmobManager from a background thread
    private volatile boolean loading;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        // nothing to fetch: the load is complete here
        loaded = true;
        loading = false;
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show() called before an ad was loaded (" + adUnitId + ")");
            return;
        }
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
        }
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
