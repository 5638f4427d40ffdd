/*
 * Reads two layout settings from the app's resources, so the values can differ by device
 * configuration through resource qualifiers.
 */
package com.brabevik.lagujudika;

import android.content.Context;

public final class ScreenUtils {
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width, in pixels, that the default number of columns should fill.
     */
    static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_width);
    }
}
