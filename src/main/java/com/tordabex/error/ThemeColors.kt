/*
 * Resolves theme-dependent colors. Each function picks one of two color resources depending on
 * whether night mode is off, and returns it as a packed ARGB int through ContextCompat.getColor.
 * Callers supply the boolean, so the same context gives different colors from call to call.
 */
package com.tordabex.error

import android.content.Context
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import com.PelvaVel.MobileAssistant.R

internal object ThemeColors {

    /**
     * With night mode off this is color_primary, otherwise color_primary_dark, which is also the
     * resource primaryDarkColor returns in day mode.
     */
    @ColorInt
    fun primaryColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.color_primary
            else -> R.color.color_primary_dark
        })
    }

    /**
     * Night mode uses the facebook_disabled resource rather than a separate night variant.
     */
    @ColorInt
    fun facebookColor(context: Context, isNightModeOff: Boolean) =
            ContextCompat.getColor(context, when {
                isNightModeOff -> R.color.facebook
                else -> R.color.facebook_disabled
            })

    @ColorInt
    fun redColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.holo_red_light
            else -> R.color.red
        })
    }

    /**
     * Day mode uses the dark error highlight, and night mode uses the inverse primary text color.
     */
    @ColorInt
    fun errorTextColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.color_dark_error_high_light
            else -> R.color.color_text_primary_inverse
        })
    }

    /**
     * Uses gray600 in night mode, as redOrGrayColor and blackOrGrayColor do, so all three match at
     * night.
     */
    @ColorInt
    fun primaryDarkColor(context: Context, isNightModeOff: Boolean) =
            ContextCompat.getColor(context, when {
                isNightModeOff -> R.color.color_primary_dark
                else -> R.color.gray600
            })

    @ColorInt
    fun redOrGrayColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.holo_red_light
            else -> R.color.gray600
        })
    }

    @ColorInt
    fun whiteOrTransparentColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.white
            else -> R.color.half_transparent_white
        })
    }

    @ColorInt
    fun blackOrGrayColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.solid_black
            else -> R.color.gray600
        })
    }

    @ColorInt
    fun whiteOrLightGrayColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.white
            else -> R.color.light_gray
        })
    }

    /**
     * Unlike redColor, night mode here gives color_primary instead of a red.
     */
    @ColorInt
    fun redOrPrimaryColor(context: Context, isNightModeOff: Boolean): Int {
        return ContextCompat.getColor(context, when {
            isNightModeOff -> R.color.red
            else -> R.color.color_primary
        })
    }
}
