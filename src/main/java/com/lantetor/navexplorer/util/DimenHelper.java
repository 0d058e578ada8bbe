/*
 * Reports the screen width in pixels by reading the default display's metrics through the window
 * service.
 */
package com.lantetor.navexplorer.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DimenHelper
{
    public static int GetScreenSize(Context context)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager;

        try
        {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        // Fallback width returned when getting the window manager or its display throws
        // NullPointerException.
        return 200;
    }
}
