/*
 * Reports an HTTP request's outcome once it ends: the status, body and headers, or the exception.
 */
package com.bravotra.sdk.network;

import java.util.List;
import java.util.Map;

public interface HttpCallback {
    void onResponse(int status, Object response, Map<String, List<String>> headers);

    void onFailure(Exception e);
}
