/*
 * Hosts the Unity player as the only content view and passes lifecycle, input, memory, focus and
 * configuration events to it, and to MoPub and AdPlugIn where needed. An anonymous
 * CallBackInterfaceForUnity is handed to AdPlugIn in onCreate. Each of its callbacks looks up a
 * UnitySubscribeInfo in the static AdPlugIn.unitysubscribemap, keyed by a SubscribeType value. If
 * an entry is found, it calls UnityPlayer.UnitySendMessage with the game object and method named
 * in that entry, so events only reach Unity when a subscription has been registered. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reports Home key presses to a
 * fixed Unity object.
 */
package com.solbevio.happyminers.mergegame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.mopub.common.MoPub;
import com.unity3d.player.UnityPlayer;
import com.calvonia.adplugin.AdPlugIn;
import com.calvonia.adplugin.CallBackInterfaceForUnity;
import com.calvonia.adplugin.CallType;
import com.calvonia.adplugin.SubscribeType;
import com.calvonia.adplugin.UnitySubscribeInfo;

public class UnityPlayerActivity extends Activity{

	/**
	 * Created in onCreate. Every lifecycle, memory and input override below dereferences it
	 * without a check, so they all depend on onCreate having run first.
	 */
	protected UnityPlayer mUnityPlayer;

	/**
	 * Every active callback follows the same pattern. It looks up the entry for its own
	 * SubscribeType key; when the key is absent it logs an error and drops the event. Otherwise it
	 * sends one string to the subscribed Unity method. Many callbacks send an empty string, so
	 * Unity learns only that the event happened. A changed payload format must be matched by the
	 * Unity-side handler that parses it.
	 */
	private CallBackInterfaceForUnity currentcallbackinterfaceforunity = new CallBackInterfaceForUnity() {


		// Builds a four-field, colon-separated payload: id, currency short name, price, and "1" or
		// "0" for success. For example, id "coins_100", "USD", "0.99" and success true give
		// "coins_100:USD:0.99:1".
		public void onGetProductPriceListener(String ret_purchaseid, String currencyshortname, String productprice, boolean ifgetproduct_success) {
			// Only this callback guards against the map itself being null. In that case it returns
			// without logging and sends nothing.
			if (AdPlugIn.unitysubscribemap == null){
				return;
			}
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGetProductPriceListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				// Unity receives the flag as the text "1" or "0", not as "true" or "false".
				String boolstr = "1";
				if (!ifgetproduct_success) {
					boolstr = "0";
				}
				String str = ret_purchaseid + ":" + currencyshortname + ":" + productprice + ":" + boolstr; 

				Log.e("UnityPlayerNative", "onGetProductPriceListener::::: "+str);
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						str);
			}

		}


		// The networkState value is not forwarded; the subscribed method receives an empty string.
		public void onNetworkStateChanged(int networkState) {

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onNetworkStateChangeddListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						"");
			}

		}


		// Neither unique_user_id nor display_name is forwarded; Unity receives an empty payload
		// and must fetch any user details by other means.
		public void onGSLoginSuccessListener(String unique_user_id, String display_name) {

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSLoginSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						"");
			}

		}


		// The log line runs before the subscription lookup, so it is written even when no Unity
		// handler is registered.
		public void onPurchaseIDListener(String ret_purchaseid, boolean ifpurchase_success,String currencycode, String receipt, String signature,boolean isrestore) {

			Log.e("UnityPlayerNative", "onPurchaseIDListener::::: "+ret_purchaseid + " ---- "+ifpurchase_success + " ---- "+ currencycode +" ---- "+receipt+" ---- "+ signature+ " ---- "+isrestore);	

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPurchaseIDListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				// Both booleans are turned into "1" or "0" before joining, the same encoding that
				// onGetProductPriceListener uses.
				String boolstr = "1";
				if (!ifpurchase_success) {
					boolstr = "0";
				}
				String restorestr = "1";
				if(!isrestore) {
					restorestr = "0";
				}
				// Six fields joined by ":::::": id, success flag, currency code, receipt,
				// signature and restore flag. For example, "gem_pack", true, "EUR", receipt R,
				// signature S and false give "gem_pack:::::1:::::EUR:::::R:::::S:::::0". A
				// receiver that splits on ":::::" is not confused by single colons inside the
				// receipt or signature text.
				String str = ret_purchaseid + ":::::" + boolstr + ":::::" +  currencycode + ":::::" + receipt  + ":::::" + signature + ":::::" + restorestr;
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						str);
				Log.w("GameAnalytics",""+currencycode+"---"+receipt+"---"+signature);
			}

		}


		// Audio start and finish each use their own subscribe key and send an empty payload.
		public void onStartAudioListener() {

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onStartAudioListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						"");
			}

		}


		public void onFinishAudioListener() {

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFinishAudioListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						"");
			}

		}


		// testinfo is passed to Unity unchanged as the message payload.
		public void onnativeTestFuncListener(String testinfo) {

			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onnativeTestFuncListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,
						testinfo);
			}

		}

		
		// The ad shown and ad hidden events map to separate subscribe keys, both with an empty
		// payload.
		public void onShowAdListener() {		
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onShowAdListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onHideAdListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onHideAdListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// No subscribe key is looked up here, so an ad click never produces a Unity message.
		public void onClickAdListener() {
		
		}

		
		// Fetch failure and fetch success are told apart only by which Unity method is subscribed;
		// the payload is empty in both.
		public void onFetchFailedAdListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFetchFailedAdListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFetchSuccessAdListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFetchSuccessAdListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The push-ad close and start events follow the shared pattern with an empty payload.
		public void onPushAdCloseListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdCloseListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onPushAdStartListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdStartListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// adtag becomes the message payload unchanged, so the Unity handler receives the same tag
		// the plugin reported.
		public void onFinishRewardListener(String adtag) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFinishRewardListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,adtag);
			}
		}
		
		// This uses the same payload rule as onFinishRewardListener but its own key, so completed
		// and not-completed rewards can go to different Unity methods.
		public void onNotFinishRewardListener(String adtag) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onNotFinishRewardListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,adtag);
			}
		}

		
		// The no-argument click overload is the one that forwards to Unity.
		public void onPushAdClickListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdClickListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// This String overload, and the click overload after it, have empty bodies. Only the
		// no-argument versions of these two events reach Unity.
		public void onPushAdStartListener(String data) {
		}

		
		public void onPushAdClickListener(String data) {
		}

		
		// appName is forwarded unchanged as the payload.
		public void onAppWallClick(String appName) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onAppWallClickListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,appName);
			}
		}

		
		// The app-wall close and exit events each send an empty payload to their own subscribed
		// method.
		public void onAppWallClose() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onAppWallCloseListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onAppWallExitApplication() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onAppWallExitApplicationListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The push-video close, start and click events follow the shared pattern with an empty
		// payload.
		public void onPushAdVideoCloseListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdVideoCloseListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onPushAdVideoStartListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdVideoStartListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onPushAdVideoClickListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdVideoClickListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// This uses the same subscribe key as the no-argument onPushAdVideoStartListener and also
		// sends an empty string. Unity gets an identical message from either overload, and data is
		// not passed on.
		public void onPushAdVideoStartListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdVideoStartListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
		}
	}

		
		// This mirrors the no-argument click overload: same key, empty payload, and data is
		// dropped.
		public void onPushAdVideoClickListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onPushAdVideoClickListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The local video close event forwards an empty payload.
		public void onLocalVideoCloseListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onLocalVideoCloseListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}
		
		
		// Each Facebook callback from here through the invite failure maps one success or failure
		// outcome to its own subscribe key and sends an empty string. Arguments such as data and
		// errorCode are not forwarded, so Unity sees only which outcome occurred.
		public void onFacebookLoginSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookLoginSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookLoginFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookLoginFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookReqPublishPermissionSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookReqPublishPermissionSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookReqPublishPermissionFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookReqPublishPermissionFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookSubmitScoreSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookSubmitScoreSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// errorCode is accepted to satisfy the interface but does not reach Unity.
		public void onFacebookSubmitScoreFailedListener(int errorCode) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookSubmitScoreFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// Although a data string arrives, the message payload is empty.
		public void onFacebookGetFriendsScoreSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookGetFriendsScoreSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}
		
		
		public void onFacebookGetFriendsScoreFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookGetFriendsScoreFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookGetFriendsImageSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookGetFriendsImageSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookGetFriendsImageFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookGetFriendsImageFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookShareSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookShareSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookShareFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookShareFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookInviteSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookInviteSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFacebookInviteFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFacebookInviteFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The GS callbacks from here through the game-data pair follow the same success and
		// failure pattern. Each sends an empty payload, including those that receive a data
		// argument.
		public void onGSLoginFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSLoginFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSSubmitScoreSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSSubmitScoreSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSSubmitScoreFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSSubmitScoreFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The data argument is not included in the Unity message.
		public void onGSGetArroundMeScoreSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSGetArroundMeScoreSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSGetArroundMeScoreFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSGetArroundMeScoreFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSChangeNameSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSChangeNameSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSChangeNameFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSChangeNameFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSSubmitGameDataSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSSubmitGameDataSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSSubmitGameDataFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSSubmitGameDataFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// As with the other GS success callbacks, data is dropped and the payload is empty.
		public void onGSGetGameDataSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSGetGameDataSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onGSGetGameDataFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onGSGetGameDataFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// MoPub gets the back press first, with the enclosing activity passed through
		// UnityPlayerActivity.this, and only then is the subscribed Unity method notified. This
		// callback belongs to the interface object and is separate from the activity's own
		// onBackPressed override.
		public void onBackPressed() {
			
			MoPub.onBackPressed(UnityPlayerActivity.this);
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onBackPressedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
			
		}

		
		// Most Firebase callbacks below send an empty payload whatever argument they receive. The
		// exceptions are the two with empty bodies and onFirebaseInfoboxGetUpdateSuccessListener,
		// which forwards its data.
		public void onFirebaseGetScoresSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseGetScoresSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFirebaseGetScoresFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseGetScoresFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFirebaseDownloadFileSuccessListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseDownloadFileSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// errorCode does not reach Unity; only the failure itself is signalled.
		public void onFirebaseDownloadFileFailedListener(int errorCode) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseDownloadFileFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFirebaseGetMetaDataSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseGetMetaDataSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		public void onFirebaseGetMetaDataFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseGetMetaDataFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// The integer argument is not forwarded, so Unity cannot tell a "need" from a "no need"
		// result from the payload alone.
		public void onFirebaseIsNeedDownloadFileListener(int isNeedDownload) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseIsNeedDownloadFileListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// As above, the isNeedUpdate value is not part of the message.
		public void onFirebaseInfoboxIsNeedUpdateListener(int isNeedUpdate) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseInfoboxIsNeedUpdateListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// This callback and the failure callback after it have empty bodies, so neither event
		// reaches Unity.
		public void onFirebaseGetGameDataSuccessListener(String data) {
			
		}

		
		public void onFirebaseGetGameDataFailedListener(int errorCode) {
			
		}

		
		// This is the only Firebase callback here that forwards its data string as the payload.
		public void onFirebaseInfoboxGetUpdateSuccessListener(String data) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseInfoboxGetUpdateSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,data);
			}
		}

		
		public void onFirebaseInfoboxGetUpdateFailedListener() {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onFirebaseInfoboxGetUpdateFailedListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,"");
			}
		}

		
		// bitmapdata is handed to UnitySendMessage as-is, so Unity receives whatever string form
		// the plugin produced.
		public void onSelectAlbumSuccessListener(String bitmapdata) {
			UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
					.get(SubscribeType.SUBSCRIBETYPE_onSelectAlbumSuccessListener.getValue());
			if (tmpusi == null) {
				Log.e("UnityPlayerNative", "subscribe function index not exist!!");
			} else {
				UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,bitmapdata);
			}
		}
		
		
		// referrerInfo is forwarded unchanged to the subscribed Unity method.
		public void onTenjinDeepLinkListener(String referrerInfo) {
			
    	    UnitySubscribeInfo tmpusi = AdPlugIn.unitysubscribemap
    	    .get(SubscribeType.SUBSCRIBETYPE_onTenjinDeepLinkListener.getValue());
    	    if (tmpusi == null) {
    	    	Log.e("UnityPlayerNative", "subscribe function index not exist!!");
    	    } else {
    	    	UnityPlayer.UnitySendMessage(tmpusi.gameobject_name, tmpusi.method_name,referrerInfo);
    	    } 
		
		}


	};

	/**
	 * The order of steps matters. requestWindowFeature must come before any content is set, so it
	 * runs before super.onCreate and setContentView. The Unity view then becomes the whole content
	 * and takes focus so that key events reach it. Plugin flags and the main activity are set
	 * before the callback object is registered.
	 */
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Sets the window surface to the RGBX_8888 pixel format before the Unity view is attached.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		// Without focus on the Unity view, key events would not reach its view path through
		// dispatchKeyEvent.
		mUnityPlayer.requestFocus();

                /* use funcs */
		AdPlugIn.setIsUseAppsFlyer(false);
		// These feature toggles are set before setMainActivity, so anything that reads them during
		// that call sees these values.
		AdPlugIn.setIsUseFireBaseAnalytics(true);
		AdPlugIn.setIsUseFireBaseCfg(false);
		AdPlugIn.setIsUseFireBaseDataBase(false);
		AdPlugIn.setIsUseFireBaseDataBaseInfobox(false);
		AdPlugIn.setIsUseFireBaseStorage(false);
		AdPlugIn.setIsUseFireBaseCloudFirestore(false);
		AdPlugIn.setIsUseTenjin(true);
		AdPlugIn.setIsUseWfIncentivize(false);
		AdPlugIn.setIsUseGameAnalytics(false);
		AdPlugIn.setIsUseAppLovin(false);

                /* SetMainActivity */
		AdPlugIn.setMainActivity(this, CallType.CALLTYPE_CALLBYUNITY,
				"YOUR_LICENSE_PUBLIC_KEY", 
				"gameanalytics game key", "gameanalytics game secret key", "android 1.0", 
				"YOUR_APP_TOKEN");

                /* set listener call back */
		AdPlugIn.setUnityListener(currentcallbackinterfaceforunity);

		// This is set after setUnityListener and setMainActivity, along with the loading-view flag
		// below.
		AdPlugIn.setShowInterstitialInterval(0);

		/* set is use loading view*/
		AdPlugIn.setIsUseLoadingView(false);

		// Must stay paired with unregisterReceiver in onDestroy. Unregistering a receiver that was
		// never registered throws IllegalArgumentException, and skipping the unregister leaks the
		// receiver.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        AdPlugIn.notifyIcon = R.drawable.app_icon;   //图标

		AdPlugIn.notifyAudio = R.raw.audio_victory;  // 默认 铃声
	}

	/**
	 * setIntent makes later getIntent() calls return this newest intent instead of the one that
	 * first launched the activity.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
	}

	// Quit Unity
	@Override protected void onDestroy () {
		// Unity is shut down first, then MoPub, then pending Mixpanel data is flushed, the home-key
		// receiver is unregistered, and the framework teardown runs last.
		mUnityPlayer.quit();
		MoPub.onDestroy(this);
		AdPlugIn.flushMixpanel();
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		// The framework pause runs first, then Unity is paused, then MoPub.
		super.onPause();
		mUnityPlayer.pause();
		MoPub.onPause(this);
	}

	// Resume Unity
	@Override protected void onResume()
	{
		// Tenjin is told about the resume before the Unity player resumes, and MoPub is told last.
		super.onResume();
		AdPlugIn.tenjinOnResume();
		mUnityPlayer.resume();
		MoPub.onResume(this);
	}

	/**
	 * Every result goes to all three AdPlugIn handlers in turn, without filtering by requestCode
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		AdPlugIn.onGameCenterActivityResult(requestCode, resultCode, intent);
		AdPlugIn.onIAPActivityResult(requestCode, resultCode, intent);
		AdPlugIn.onAdpluginActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * MoPub is notified after the framework restart.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		MoPub.onRestart(this);
	}

	/**
	 * onStart and onStop each notify the game center first and MoPub second, after calling super.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		AdPlugIn.onGameCenterStart();
		MoPub.onStart(this);
	}

	@Override protected void onStop()
	{
		super.onStop();
		AdPlugIn.onGameCenterStop();
		MoPub.onStop(this);
	}

	/**
	 * The default Activity back handling runs before AdPlugIn is told about the press.
	 */
	@Override public void onBackPressed()
	{
		super.onBackPressed();
		AdPlugIn.onBackPressed();
	}

	// Low Memory Unity
	@Override public void onLowMemory()
	{
		// The framework low-memory signal is passed straight to Unity.
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only TRIM_MEMORY_RUNNING_CRITICAL reaches Unity. Every other trim level, including
		// background levels, is handled only by super.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}

	// Trigger Unity Configuration Changes
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of Focus Changes
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Multiple-key events go straight to Unity
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events are injected into Unity directly and never reach the normal
		// dispatch. Other actions take the normal path through the focused view and then onKeyDown
		// or onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * These overrides do not call super, so the Activity's default key and touch handling does not
	 * run. Whether an event counts as handled is decided by the value that injectEvent returns.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event)              { return mUnityPlayer.injectEvent(event); }

	/**
	 * Generic motion events, such as joystick or mouse input, are passed to Unity in the same way.
	 */
	@Override public boolean onGenericMotionEvent(MotionEvent event)      { return mUnityPlayer.injectEvent(event); }

	/**
	 * This receiver is active from onCreate to onDestroy. Unlike the callbacks above, it sends to
	 * a fixed object and method rather than looking up a subscription.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is always non-null here because the receiver is registered only with an
			// ACTION_CLOSE_SYSTEM_DIALOGS filter.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// TextUtils.equals returns false when reason is null, so a broadcast without the
				// extra falls through both branches and does nothing.
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					Log.d("home", "-----------home-------------");
					// Sends an empty payload to SDKObject.HomeCallBack. A long press, with reason
					// "recentapps", matches the next branch and is ignored.
					UnityPlayer.UnitySendMessage("SDKObject","HomeCallBack","");
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					

				}
			}
		}
	};

}
