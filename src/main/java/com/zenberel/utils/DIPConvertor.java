/*
 * Converts between dp and pixels with the application's display density, read on first use. If
 * reading it throws NullPointerException, the scale falls back to 1.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

public class DIPConvertor {
    private static float scale;

    private static void init() {
        try {
            scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            scale = 1;
        }
    }

    public static int dptopx(int dp) {
        if (scale == 0) init();
        return Math.round((float) (dp * scale));
    }

    public static int pxtodp(int px) {
        if (scale == 0) init();
        return Math.round((float) (px / scale));
    }
}
