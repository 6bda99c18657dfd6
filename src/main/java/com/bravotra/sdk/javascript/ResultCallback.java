package com.bravotra.sdk.javascript;

public interface ResultCallback {
    void onResult(Exception error, String result);
}
