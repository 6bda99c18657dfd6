/*
 * AdPlugIn.onBackPressed compares call_type against this to decide whether to forward to Unity.
 */
package com.calvonia.adplugin;

/**
 * The engine that hosts the plug-in and so receives its events.
 */
public enum CallType {
    CALLTYPE_CALLBYCOCOS2DX,
    CALLTYPE_CALLBYUNITY
}
