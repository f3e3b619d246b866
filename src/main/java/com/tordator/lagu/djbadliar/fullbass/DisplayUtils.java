package com.tordator.lagu.djbadliar.fullbass;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLargeScreen(final Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in pixels that a grid of the default column count should have at most.
     */
    static int getMaxGridWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.max_grid_width);
    }
}
