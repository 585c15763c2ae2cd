/*
 * Converts density-independent pixels to pixels: 10 dp on a screen with density 1.5 gives 15.
 */
package com.veldevex.androidapp.util.basic;

import android.content.Context;

public class ScreenUtils {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
