/*
 * Runs a network diagnostic in the background. It reads the type of the connected network and the
 * local and wifi addresses. For each configured target it resolves the host and times a TCP
 * connect to the first address, then collects everything into one JSON object that it hands to a
 * listener. One instance per process holds only a context, and every startAnalysis call starts a
 * new thread, so runs can overlap. Targets are checked one after another, so n unreachable targets
 * can take about n times the connect timeout plus the DNS time.
 */
package com.quatetia.sdk.netanalysis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.quatetia.sdk.netanalysis.listener.NetworkListener;
import com.quatetia.sdk.netanalysis.model.NetworkStatus;
import com.quatetia.sdk.utils.NetworkUtil;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the network and the targets from the ipc reply's "net_analysis" value (stored by
 * AnalyticsManager, read through PrefStore.getStoredString): a comma-separated list of
 * "host:port" entries, where a missing port means 80.
 * <p>
 * Each analysis runs on its own worker thread, reports the network state, then one JSON text:
 * {"netType":"WIFI","localIp":..,"wifiIp":..,"targets":[{"target":"host:port",
 * "addresses":["1.2.3.4"],"connectMs":12}, {"target":"host:port","error":".."}]}.
 * A target that resolved but could not be reached carries both "addresses" and "error".
 */
public class NetworkAnalyzer {

    /**
     * Limits only the TCP connect for each target; resolving the host is not bound by it.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int DEFAULT_PORT = 80;

    private static NetworkAnalyzer instance;

    private final Context context;

    private NetworkAnalyzer(Context context) {
        // Keeping the application context means the singleton holds no activity; it falls back to
        // the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context from the first call is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized NetworkAnalyzer getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkAnalyzer(context);
        }
        return instance;
    }

    public void startAnalysis(final NetworkListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The status is sent before any target is checked, so the listener has it even
                // while slow targets are still being probed.
                NetworkStatus status = getNetworkStatus();
                listener.onNetworkStatusChanged(status);
                String result;
                try {
                    result = analyze(status).toString();
                } catch (JSONException e) {
                    // After a JSON error the listener has received the status but never gets a
                    // result for this run.
                    SdkLog.logInfo("net analysis failed: " + e.getMessage());
                    return;
                }
                listener.onAnalysisResult(result);
            }
        }, "net-analysis").start();
    }

    private NetworkStatus getNetworkStatus() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network and an active but unconnected one both count as NONE.
            if (info == null || !info.isConnected()) {
                return NetworkStatus.NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkStatus.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkStatus.MOBILE;
            }
            // Connected networks that are neither wifi nor mobile, such as ethernet, report OTHER.
            return NetworkStatus.OTHER;
        } catch (Exception e) {
            // e.g. no ACCESS_NETWORK_STATE permission
            return NetworkStatus.NONE;
        }
    }

    private JSONObject analyze(NetworkStatus status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("netType", status.name());
        // orNull writes JSONObject.NULL for a missing address, so the key is present as null;
        // putting a plain null would remove it.
        json.put("localIp", orNull(NetworkUtil.getLocalIp()));
        json.put("wifiIp", orNull(NetworkUtil.getWifiIp(context)));
        JSONArray targets = new JSONArray();
        // Example: "hostA:443, hostB ,," splits into "hostA:443", " hostB " and empties; after
        // trimming and skipping the empties, two targets are checked.
        String list = PrefStore.getStoredString();
        if (!TextUtils.isEmpty(list)) {
            for (String entry : list.split(",")) {
                entry = entry.trim();
                if (!entry.isEmpty()) {
                    targets.put(checkTarget(entry));
                }
            }
        }
        json.put("targets", targets);
        return json;
    }

    private JSONObject checkTarget(String target) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("target", target);
        String host = target;
        int port = DEFAULT_PORT;
        // The last colon splits off the port: "host:8443" gives port 8443, while "host:" or "host"
        // keeps 80.
        int colon = target.lastIndexOf(':');
        if (colon >= 0) {
            host = target.substring(0, colon).trim();
            String portText = target.substring(colon + 1).trim();
            if (!portText.isEmpty()) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    // Setting -1 sends a non-numeric port such as "host:x" into the range check
                    // below, which records the error without any DNS lookup.
                    port = -1;
                }
                if (port < 0 || port > 65535) {
                    json.put("error", "invalid port: " + portText);
                    return json;
                }
            }
        }

        List<InetAddress> addresses;
        try {
            addresses = NetworkUtil.resolveHostAddresses(host);
        } catch (Exception e) {
            // resolveHostAddresses rethrows UnknownHostException unchecked
            if (e instanceof UnknownHostException) {
                json.put("error", "unknown host: " + host);
            } else {
                json.put("error", "resolve error: " + e.getMessage());
            }
            return json;
        }
        // An empty address list is reported with the same message as an unknown host.
        if (addresses.isEmpty()) {
            json.put("error", "unknown host: " + host);
            return json;
        }
        JSONArray ips = new JSONArray();
        for (InetAddress address : addresses) {
            ips.put(address.getHostAddress());
        }
        json.put("addresses", ips);

        Socket socket = new Socket();
        long start = System.nanoTime();
        try {
            // Only the first resolved address is tried; any others are listed but never connected
            // to.
            socket.connect(new InetSocketAddress(addresses.get(0), port), CONNECT_TIMEOUT_MS);
            // The nanosecond difference divided by 1,000,000 gives whole milliseconds, for example
            // 12,400,000 ns gives 12.
            json.put("connectMs", (System.nanoTime() - start) / 1000000L);
        } catch (Exception e) {
            // A timeout or refusal ends up here, so the entry has no "connectMs" and its error
            // text comes from the exception message.
            json.put("error", "connect error: " + e.getMessage());
        } finally {
            try {
                // The socket is closed whether or not the connect worked, so a successful probe
                // opens a connection and drops it at once.
                socket.close();
            } catch (Exception ignore) {
            }
        }
        return json;
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
