package com.calvonia.adplugin;

/**
 * The Unity GameObject and method that receive one subscribed plug-in event.
 */
public class UnitySubscribeInfo {
    public String gameobject_name;
    public String mothold_name;

    public UnitySubscribeInfo(String gameobject_name, String mothold_name) {
        this.gameobject_name = gameobject_name;
        this.mothold_name = mothold_name;
    }
}
