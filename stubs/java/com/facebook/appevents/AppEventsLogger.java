/* Stand-in for the Facebook SDK's AppEventsLogger (not available here): app activations and events are
   written to android.util.Log (tag "FacebookAppEvents"), nothing is sent over the network. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

/**
 * Each logEvent call writes one log line with the Bundle's key=value pairs at once; the Facebook
 * SDK instead queues events and sends them to Facebook's servers.
 */
public class AppEventsLogger {

    private static final String TAG = "FacebookAppEvents";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application) {
        activateApp(application, FacebookSdk.getApplicationId());
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp appId=" + applicationId
                + " package=" + (context == null ? null : context.getPackageName()));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder sb = new StringBuilder("logEvent appId=").append(applicationId)
                .append(" event=").append(eventName).append(" {");
        if (parameters != null) {
            String sep = "";
            for (String key : parameters.keySet()) {
                sb.append(sep).append(key).append('=').append(parameters.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }
}
