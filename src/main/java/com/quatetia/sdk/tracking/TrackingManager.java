package com.quatetia.sdk.tracking;

import com.quatetia.sdk.utils.SdkLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the attribution tracker chosen by the ipc config and writes each event and revenue to the
 * log with that tracker's type and app id. The server receives every event through
 * AnalyticsManager's custom-event request.
 */
public class TrackingManager {

    public enum TrackerType {
        ADJUST,
        AF
    }

    private TrackerType type;
    private String appId;
    private boolean sandbox;

    public static TrackingManager getInstance() {
        return InstanceHolder.instance;
    }

    public void init(TrackerType type, String appId, boolean sandbox) {
        this.type = type;
        this.appId = appId;
        this.sandbox = sandbox;
        SdkLog.logInfo("tracker " + type + " appId " + appId + (sandbox ? " sandbox" : ""));
    }


    public void trackEvent(String name, Map<String, Object> params) {
        SdkLog.logInfo("tracker " + type + "(" + appId + ") event " + name + " " + params);
    }

    public void trackRevenue(double amount, String currency) {
        SdkLog.logInfo("tracker " + type + "(" + appId + ") revenue " + amount + " " + currency);
    }

    /**
     * Names the values by position: ("s1", "Server") gives {param1=s1, param2=Server}.
     */
    public static Map<String, Object> buildParams(Object... values) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            params.put("param" + (i + 1), values[i]);
        }
        return params;
    }

    private static class InstanceHolder {
        private static final TrackingManager instance = new TrackingManager();
    }
}
