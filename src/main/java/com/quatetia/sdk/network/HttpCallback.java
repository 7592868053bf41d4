/*
 * Callbacks about a request: when it starts, when it succeeds with a JSON reply, or when it fails
 * with an exception.
 */
package com.quatetia.sdk.network;

import org.json.JSONObject;

public interface HttpCallback {
    void requestDidStart(HttpRequest request);

    void requestDidSuccess(HttpRequest request, JSONObject json);

    void requestDidFailed(HttpRequest request, Exception e);
}
