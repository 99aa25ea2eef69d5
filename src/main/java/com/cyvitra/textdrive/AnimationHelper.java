/*
 * Reveals views with a staggered slide-and-fade. Each view starts shifted left by
 * DensityConverter's 16 and fully transparent, then animates back into place. In animateGroup the
 * first view waits 300 ms and each later one 75 ms more, so three views start at 300, 375 and 450
 * ms.
 */
package com.cyvitra.textdrive;

import android.view.View;

import xyz.klinker.android.floating_tutorial.util.DensityConverter;

public class AnimationHelper {

    public static void animateGroup(View ...views){
        int delay = 300;
        int step = 75;
        for(View view : views){
            quickViewReveal(view, delay);
            delay += step;
        }
    }
    public static void quickViewReveal(View view, long delay){
            view.setTranslationX(-1 * DensityConverter.INSTANCE.toDp(view.getContext(), 16));
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .translationX(0)
                    .alpha(1f)
                    .setStartDelay(delay)
                    .start();
    }
}
