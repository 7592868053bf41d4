package com.Solralor.SolralorUtils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a form body (already encoded as a=b&c=d) to the game's server on its own thread and hands
 * the reply text to the callback, on this thread. When the request fails (bad url, no connection,
 * non-2xx status) the callback gets a plain text describing the failure, which is never JSON.
 */
public class AsyncToServer extends Thread {
    private static final String TAG = "AsyncToServer";
    private static final int TIMEOUT_MS = 15000;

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
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] data = (body == null ? "" : body).getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                result = readAll(conn.getInputStream());
            } else {
                result = "HTTP " + code + " " + conn.getResponseMessage() + " from " + url;
            }
        } catch (Exception e) {
            Log.i(TAG, "request to " + url + " failed: " + e.toString());
            result = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (callback != null) {
            callback.onServerCallback(result);
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
