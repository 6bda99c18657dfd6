// Stand-in for the MoPub ad SDK: why an ad request or playback failed.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR
}
