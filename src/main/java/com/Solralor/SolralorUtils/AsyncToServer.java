package com.Solralor.SolralorUtils;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs a form body (already encoded as a=b&c=d) to the game's server on its own thread and hands
 * the reply text to the callback, on this thread. When the request fails (bad url, no connection,
 * non-2xx status) the callback gets a plain text describing the failure, which is never JSON.
 */
public class AsyncToServer extends Thread {
    private static final String TAG = "AsyncToServer";

    private final String url;
    private final String body;
    private final IServerCallback callback;

    public AsyncToServer(String url, String body, IServerCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body, MediaType.get("application/x-www-form-urlencoded; charset=UTF-8")))
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                result = response.isSuccessful() ? response.body().string() : "HTTP " + response.code() + " from " + url;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "request to " + url + " failed: " + e.toString());
            result = e.toString();
        }
        callback.onServerCallback(result);
    }
}
