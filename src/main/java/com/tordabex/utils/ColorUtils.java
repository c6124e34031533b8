package com.tordabex.utils;

import java.util.Locale;

public class ColorUtils {

    /**
     * Colour string of a status colour, alpha dropped: 0xFF00FF00 gives "#00FF00". Color.parseColor
     * reads it back.
     */
    public static String toColorString(int color) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    /**
     * Colour string with alpha, zero-padded to eight digits: 0x0400FF00 gives "#0400FF00", not
     * "#400FF00", which Color.parseColor would reject.
     */
    public static String toHex(int argb) {
        return String.format(Locale.US, "#%08X", argb);
    }
}
