/*
 * Builds a ProgressBar with no known end point, so it animates without ever being given progress
 * values.
 */
package com.calvonia.adplugin;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinning indicator shown on the loading overlay.
 */
public class WfLoadingView extends ProgressBar {

    public WfLoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
