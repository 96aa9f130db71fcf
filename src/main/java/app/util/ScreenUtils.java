/*
 * Divides the pixel width by the density and truncates, e.g. 1080 pixels at density 2.75 give 392
 * dp.
 */
package app.util;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Screen measures for sizing the adaptive banners.
 */
public class ScreenUtils {

    /**
     * The display width in density-independent pixels.
     */
    public static int getWidthDp(Display display) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return (int) (outMetrics.widthPixels / outMetrics.density);
    }
}
