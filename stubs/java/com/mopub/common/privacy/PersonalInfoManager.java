// Stand-in for the MoPub ad SDK: the consent manager. It asks for consent until its dialog has
// been shown; showing it grants consent and tells the subscribed listener.
package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PersonalInfoManager {
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private boolean dialogShown = false;
    private ConsentStatusChangeListener statusListener;

    public boolean shouldShowConsentDialog() {
        return !dialogShown;
    }

    public void loadConsentDialog(final ConsentDialogListener listener) {
        Log.d("MoPub", "loadConsentDialog");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentDialogLoaded();
            }
        });
    }

    public boolean showConsentDialog() {
        Log.d("MoPub", "showConsentDialog");
        // Showing grants consent at once and returns true even if loadConsentDialog never ran,
        // whereas MoPub shows a dialog and the user's answer sets the status.
        dialogShown = true;
        ConsentStatus old = status;
        status = ConsentStatus.EXPLICIT_YES;
        if (statusListener != null) {
            statusListener.onConsentStateChange(old, status, true);
        }
        return true;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        Log.d("MoPub", "subscribeConsentStatusChangeListener");
        statusListener = listener;
    }
}
