/* Stand-in for the Facebook SDK's FacebookSdk (not available here): keeps the application id and the
   initialised flag. Without an id set beforehand, sdkInitialize reads the manifest meta-data
   "com.facebook.sdk.ApplicationId" like the real SDK. */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    private static final String APPLICATION_ID_META = "com.facebook.sdk.ApplicationId";

    private static volatile String applicationId;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void setApplicationId(String appId) {
        applicationId = appId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationId == null && context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    Object value = ai.metaData.get(APPLICATION_ID_META);
                    applicationId = value == null ? null : value.toString();
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + APPLICATION_ID_META, e);
            }
        }
        initialized = true;
        Log.i(TAG, "sdkInitialize appId=" + applicationId);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
