package com.quatetia.sdk.utils;

import com.quatetia.sdk.core.ActivityHolder;

public class DensityUtils {

    /**
     * Rounds to the nearest pixel: 22 dp at density 3 gives 66 px.
     */
    public static int dpToPx(float dp) {
        float density = ActivityHolder.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
