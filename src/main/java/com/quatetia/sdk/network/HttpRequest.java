/*
 * One signed API call that can run on its own thread or inline. buildJson merges caller parameters
 * with the common fields, a Unix timestamp and identity values, sorts them by key, and adds a
 * signature from native encrypt over the sorted keys and values. startOutOfSelfThread posts that
 * JSON through ApiClient and reports start, success with the parsed object, or failure to the
 * optional HttpCallback.
 */
package com.quatetia.sdk.network;

import android.content.Context;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.utils.SdkLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends Thread {
    static {
        // Loads the library behind native encrypt; if it cannot load, this class fails to
        // initialize and no request can be made.
        System.loadLibrary("quatetia-lib");
    }
    private String url;
    private HttpCallback httpCallback;
    private String event;
    private String extra;

    public void setHttpCallback(HttpCallback httpCallback) {
        this.httpCallback = httpCallback;
    }

    /**
     * Held by reference: buildJson writes the common and identity keys into this same map, so
     * reusing a map across requests carries them over.
     */
    private HashMap<String, String> postData;

    /**
     * url is the base URL actually posted to; event is the API path, sent in the body as the
     * "event" field.
     */
    public HttpRequest(String url, String event, HashMap<String,String> postData) {
        this.url = url;
        this.event = event;
        this.postData = postData;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    /**
     * On a thread the returned body is dropped, so results reach the caller only through the
     * HttpCallback.
     */
    @Override
    public void run() {
        startOutOfSelfThread();
    }

    /**
     * Adds only when the key is absent, so values already set by the caller win.
     */
    private void addPostData(String key, String value) {
        if (!postData.containsKey(key)) {
            postData.put(key, value);
        }
    }

    /**
     * Blocks the calling thread for the whole POST and returns the decoded response text, or null
     * after any failure.
     */
    public String startOutOfSelfThread() {
        if (this.httpCallback != null) {
            httpCallback.requestDidStart(this);
        }
        String response = null;
        // buildJson fills postData in place, so the log line below already shows the common
        // fields.
        String result = buildJson(postData,event);
        try {
            SdkLog.logInfo(String.format("Sending request %s %s", url, map2JSONString(this.postData)));
            response = ApiClient.getInstance().postRequest(url, result);
            SdkLog.logInfo(String.format("Response for %s\n%s", url, response));
            if (this.httpCallback != null) {
                // A body that is not a JSON object throws JSONException here and is reported
                // through requestDidFailed instead.
                JSONObject rsp = new JSONObject(response);
                this.httpCallback.requestDidSuccess(this, rsp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.httpCallback != null) {
                this.httpCallback.requestDidFailed(this, e);
            }
            response = null;
        }
        return response;
    }

    private String map2JSONString(Map<String,String> data) {
        JSONObject obj = new JSONObject();
        for (String key : data.keySet()) {
            try {
                obj.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj.toString();
    }


    /**
     * 加上公共参数和签名
     */
    public static String buildJson(HashMap<String, String> params, String event) {
        // A null map is replaced so the JSON still carries event, common fields, time and identity
        // keys.
        if (params == null) {
            params = new HashMap<>();
        }
        assert event != null;
        params.put("event", event);
        // The common fields overwrite any caller value under the same keys, while the identity
        // keys below keep a caller's value: a payment's serverId "7" survives, but a caller
        // "model" is replaced by Build.MODEL.
        params.putAll(CommonParams.getCommonParams());
        // Seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
        params.put("time", System.currentTimeMillis() / 1000 + "");
        if (!params.containsKey("appId")) {
            params.put("appId", CommonParams.appId);
        }
        if (!params.containsKey("accountId")) {
            params.put("accountId", CommonParams.accountId);
        }
        if (!params.containsKey("serverId")) {
            params.put("serverId", CommonParams.serverId);
        }
        if (!params.containsKey("serverName")) {
            params.put("serverName", CommonParams.serverName);
        }
        if (!params.containsKey("roleId")) {
            params.put("roleId", CommonParams.roleId);
        }
        if (!params.containsKey("roleName")) {
            params.put("roleName", CommonParams.roleName);
        }
        //新建treeMap  自动将key值按顺序排序
        TreeMap<String, String> treeMap = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareStrings((String) lhs, (String) rhs);
            }

            private int compareStrings(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        treeMap.putAll(params);
        JSONObject jsonObject = new JSONObject();
        StringBuilder buildString = new StringBuilder();
        try {
            String[] keys;
            String[] values;
            // Sized to leave out an incoming "signature" entry, so the arrays hold exactly the
            // signed fields in parallel.
            if (treeMap.containsKey("signature")) {
                keys = new String[treeMap.size()-1];
                values = new String[treeMap.size()-1];
            }else {
                keys = new String[treeMap.size()];
                values = new String[treeMap.size()];
            }
            int i = 0;
            // Sorted iteration makes the same fields always give the same arrays and JSON,
            // whatever the HashMap order.
            for (String key : treeMap.keySet()) {
                if (!"signature".equalsIgnoreCase(key)) {
                    String value = treeMap.get(key);
                    jsonObject.put(key, value);
                    keys[i] = key;
                    values[i] = value;
                    buildString.append(key).append("=").append(value).append("&");
                    i++;
                }
            }
            // The signature comes from the native method over the parallel key and value arrays,
            // is trimmed, and replaces any "signature" value passed in.
            String md5 = encrypt(ActivityHolder.getContext(),keys,values).trim();
            jsonObject.put("signature", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    public static native String encrypt(Context context, String[] keys, String[] values);

    public final static class HttpRequestBuilder {
        private final String baseUrl;
        private final String path;
        private final HashMap<String, String> params;

        public HttpRequestBuilder(String baseUrl, String path) {
            this.baseUrl = baseUrl;
            this.path = path;
            this.params = new HashMap<>();
        }

        /**
         * Null keys or values are rejected at once; each value is URL-encoded as UTF-8, so "a b&c"
         * is stored, signed and sent as "a+b%26c".
         */
        public HttpRequestBuilder addParam(String key, String value) {
            if (key == null) {
                throw new NullPointerException("name == null");
            }
            if (value == null) {
                throw new NullPointerException("value == null");
            }
            try {
                params.put(key, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The path becomes the request's event and the builder's own map is passed on, so building
         * twice shares one map.
         */
        public HttpRequest build() {
            return new HttpRequest(baseUrl, path, params);
        }
    }
}
