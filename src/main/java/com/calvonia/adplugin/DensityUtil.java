/*
 * Converts dp to whole pixels and rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, which
 * casts to 5.
 */
package com.calvonia.adplugin;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
