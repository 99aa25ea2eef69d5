// Stand-in for the floating-tutorial library (xyz.klinker.android.floating_tutorial), which can't
// be had here: a Kotlin-style singleton, used as DensityConverter.INSTANCE.toDp(context, 16).
// Despite its name, toDp turns a length in dp into whole pixels for the context's screen density.
package xyz.klinker.android.floating_tutorial.util;

import android.content.Context;
import android.util.TypedValue;

public final class DensityConverter {

    public static final DensityConverter INSTANCE = new DensityConverter();

    private DensityConverter() {
    }

    public int toDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
