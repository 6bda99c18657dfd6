/*
 * Pairs a GameObject name with a method name, the value that AdPlugIn's subscription map stores
 * for each event type.
 */
package com.calvonia.adplugin;

/**
 * The Unity GameObject and method that receive one subscribed plug-in event.
 */
public class UnitySubscribeInfo {
    public String gameobject_name;
    public String method_name;

    public UnitySubscribeInfo(String gameobject_name, String method_name) {
        this.gameobject_name = gameobject_name;
        this.method_name = method_name;
    }
}
