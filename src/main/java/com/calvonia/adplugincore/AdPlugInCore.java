/*
 * Shares one Handler, created when the class loads and bound to the main looper, across the
 * plug-in.
 */
package com.calvonia.adplugincore;

import android.os.Handler;
import android.os.Looper;

public class AdPlugInCore {
    // Work posted here runs on the main (UI) thread.
    public static Handler handle = new Handler(Looper.getMainLooper());
}
