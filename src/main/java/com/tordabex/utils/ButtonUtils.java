package com.tordabex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ButtonUtils {

    /**
     * Enables or disables the button and shows its icon greyed out while disabled.
     */
    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button, int iconResId) {
        button.setEnabled(enabled);
        Drawable icon = ContextCompat.getDrawable(context, iconResId);
        if (icon != null && !enabled) {
            icon = icon.mutate();
            icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        button.setImageDrawable(icon);
    }

    public static int dpToPx(int dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * File path of a file:// uri (the picked and resized images are such uris).
     */
    public static String getPath(Uri uri) {
        return uri.getPath();
    }

    /**
     * Extension of the uri's last path segment without the dot ("a/b.jpg" gives "jpg"), or ""
     * when it has none.
     */
    public static String getExtension(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Loads the image at url into imageView with Ion. The progress bar, if any, is shown while
     * loading; the callback, if any, gets the result (the callers hide the progress bar there).
     * Without a callback the progress bar is hidden when the load ends.
     */
    public static void loadImage(Context context, String url, final ProgressBar progress, ImageView imageView,
                                 FutureCallback<ImageView> callback) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        if (callback == null && progress != null) {
            callback = new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    progress.setVisibility(View.GONE);
                }
            };
        }
        if (callback == null) {
            Ion.with(context).load(url).intoImageView(imageView);
        } else {
            Ion.with(context).load(url).intoImageView(imageView).setCallback(callback);
        }
    }
}
