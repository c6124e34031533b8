// Stand-in for the caladbolg colour picker's ColorUtils (com.caladbolg, served by no registry here).
package com.caladbolg.utils;

public final class ColorUtils {

    /** The colour int of an rgb value and an alpha (0-255). */
    public static int argb(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** The colour as 8 hex digits AARRGGBB, without "#". */
    public static String colorCode(int argb) {
        return String.format("%08X", argb);
    }
}
