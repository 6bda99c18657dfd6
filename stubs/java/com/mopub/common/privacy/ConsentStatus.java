// Stand-in for the MoPub ad SDK: the user's consent state.
package com.mopub.common.privacy;

public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES
}
