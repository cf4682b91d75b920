package com.volcengine.android.smarteye.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to whole pixels of the current display.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }
}
