// Stand-in for the Google Mobile Ads SDK, which can't be had here: a banner ad view that fetches
// nothing and stays empty. It is a FrameLayout (as the real banner is a ViewGroup) so a layout can
// hold it and wrap_content measures to nothing. loadAd reports onAdLoaded at once on the caller's
// thread; after destroy() it does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /** Nothing refreshes in the background, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
