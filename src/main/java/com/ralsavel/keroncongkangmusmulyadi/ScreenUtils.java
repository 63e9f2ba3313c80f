package com.ralsavel.keroncongkangmusmulyadi;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * A tablet is a screen whose smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in portrait, in pixels: its shorter side, whatever the orientation.
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
