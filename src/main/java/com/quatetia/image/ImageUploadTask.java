/*
 * Runs one image upload off the main thread. execute starts a worker thread; upload checks the
 * file, compresses it to a temporary JPEG and posts it with the client from
 * ApiClient.getInstance(); handleReply turns the JSON reply into a result. Each outcome reaches
 * the callback through succeed or fail, which post to a main-looper Handler. The temporary JPEG is
 * deleted once the request is over, whether it worked or not.
 */
package com.quatetia.image;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.network.ApiClient;
import com.quatetia.sdk.utils.ImageUtil;
import com.quatetia.sdk.utils.SdkLog;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compresses an image to a JPEG in the cache dir and uploads it as multipart/form-data (field
 * "event", file part "file"). The reply is plain JSON
 * {"resultCode":200,"message":"ok","data":{"url":"..."}}. The callback runs on the main thread.
 */
public class ImageUploadTask {

    public interface UploadCallback {
        void onSuccess(String url);

        void onFailure(String error);
    }

    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private final String url;
    private final String event;
    private final UploadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageUploadTask(String url, String event, UploadCallback callback) {
        this.url = url;
        this.event = event;
        this.callback = callback;
    }

    /**
     * Returns at once; every call starts its own thread named "image-upload", so calls made
     * together upload in parallel.
     */
    public void execute(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(path);
            }
        }, "image-upload").start();
    }

    private void upload(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            fail("image file not found: " + path);
            return;
        }
        File cacheDir = ActivityHolder.getContext().getCacheDir();
        // A temporary file in the cache dir named upload_<current millis>.jpg, which is also the
        // file name sent in the "file" part.
        File jpeg = new File(cacheDir, "upload_" + System.currentTimeMillis() + ".jpg");
        try {
            ImageUtil.compressImage(path, jpeg.getPath(), 80);
            // An absent or empty output counts as a failure here even when compressImage threw
            // nothing, so nothing empty is sent.
            if (!jpeg.isFile() || jpeg.length() == 0) {
                fail("cannot read image: " + path);
                return;
            }
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("event", event)
                    .addFormDataPart("file", jpeg.getName(), RequestBody.create(jpeg, JPEG))
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            String reply;
            int httpCode;
            // try-with-resources closes the response and releases its connection; the body is read
            // into a String inside the block because it cannot be read after closing.
            try (Response response = ApiClient.getInstance().getClient().newCall(request).execute()) {
                httpCode = response.code();
                reply = response.body() == null ? "" : response.body().string();
            }
            handleReply(httpCode, reply);
        } catch (IOException | RuntimeException e) {
            // a RuntimeException is e.g. a malformed url
            fail("upload error: " + e.getMessage());
        } finally {
            // Runs on every path once the file name was chosen, including the early return and the
            // catch, so temporary JPEGs do not pile up in the cache dir.
            jpeg.delete();
        }
    }

    private void handleReply(int httpCode, String reply) {
        SdkLog.logInfo("upload image reply " + httpCode + ": " + reply);
        JSONObject json;
        try {
            json = new JSONObject(reply);
        } catch (JSONException e) {
            fail("bad upload reply (HTTP " + httpCode + ")");
            return;
        }
        // Success depends on the JSON resultCode, not on httpCode, which is only logged and
        // quoted; a missing resultCode reads as 0. Example: {"resultCode":500} with no message
        // fails with "upload failed, resultCode 500", and resultCode 200 without a data.url also
        // fails.
        int resultCode = json.optInt("resultCode");
        JSONObject data = json.optJSONObject("data");
        String imageUrl = data == null ? "" : data.optString("url");
        if (resultCode == 200 && !TextUtils.isEmpty(imageUrl)) {
            succeed(imageUrl);
        } else {
            String message = json.optString("message");
            fail(TextUtils.isEmpty(message) ? "upload failed, resultCode " + resultCode : message);
        }
    }

    private void succeed(final String imageUrl) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(imageUrl);
            }
        });
    }

    private void fail(final String error) {
        SdkLog.logInfo("upload image failed: " + error);
        // Logged on the worker thread, then delivered on the main thread, so onFailure may touch
        // the UI.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
