/*
 * Lists the callbacks a Unity host gets for product prices, purchases, audio, the ad lifecycle,
 * rewards and the back key. Each method is one event, and the boolean arguments report whether it
 * succeeded.
 */
package com.calvonia.adplugin;

/**
 * The plug-in's events for a Unity host. The host implements it and hands it in with
 * AdPlugIn.setUnityListener.
 */
public interface CallBackInterfaceForUnity {

    void onGetProductPriceListener(String ret_purchaseid, String currencyshortname, String productprice, boolean ifgetproduct_success);

    void onPurchaseIDListener(String ret_purchaseid, boolean ifpurchase_success, String currencycode, String receipt, String signature, boolean isrestore);

    void onStartAudioListener();

    void onFinishAudioListener();

    void onShowAdListener();

    void onHideAdListener();

    void onClickAdListener();

    void onFetchFailedAdListener();

    void onFetchSuccessAdListener();

    void onFinishRewardListener(String adtag);

    void onNotFinishRewardListener(String adtag);

    /**
     * AdPlugIn.onBackPressed calls this only when the host type is Unity.
     */
    void onBackPressed();
}
