// Stand-in for the MoPub ad SDK: a native ad renderer builds the ad view from its binder's layout.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface MoPubAdRenderer {
    View createAdView(Context context, ViewGroup parent);
}
