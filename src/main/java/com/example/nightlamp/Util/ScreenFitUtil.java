/*
 * Overwrites density and densityDpi in both the application's and the activity's display metrics.
 * As a result, the screen width always measures DESIGN_WIDTH_DP dp, and dp values scale with width
 * alone.
 */
package com.example.nightlamp.Util;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: every screen is laid out as DESIGN_WIDTH_DP wide, whatever its pixels.
 */
public class ScreenFitUtil {
    private static final float DESIGN_WIDTH_DP = 360f;

    public static void setCustomDensity(Activity activity, Application application) {
        DisplayMetrics appMetrics = application.getResources().getDisplayMetrics();
        // Example: 1080 px wide gives a density of 1080 / 360 = 3.0 and a densityDpi of 160 × 3 =
        // 480.
        float targetDensity = appMetrics.widthPixels / DESIGN_WIDTH_DP;
        int targetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
        appMetrics.density = targetDensity;
        appMetrics.densityDpi = targetDensityDpi;
        // The activity's metrics are changed too, so values resolved through either the
        // application or the activity resources use the same density.
        DisplayMetrics activityMetrics = activity.getResources().getDisplayMetrics();
        activityMetrics.density = targetDensity;
        activityMetrics.densityDpi = targetDensityDpi;
    }
}
