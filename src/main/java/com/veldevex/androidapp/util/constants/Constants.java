/*
 * Holds app-wide constants, here five opaque colours that Color.rgb packs as ints when the class
 * loads.
 */
package com.veldevex.androidapp.util.constants;

import android.graphics.Color;

public class Constants {

    /**
     * Spread from left to right across the recorded waveform.
     */
    public static final int[] WAVEFORM_COLOURS = {
            Color.rgb(0, 153, 255), Color.rgb(0, 204, 102), Color.rgb(255, 204, 0),
            Color.rgb(255, 102, 0), Color.rgb(204, 0, 0)
    };
}
