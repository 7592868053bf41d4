/*
 * Static pass-throughs to the Context and Activity permission methods, which exist from API level
 * 23; each one returns or does exactly what the wrapped call does.
 */
package com.quatetia.sdk.permission;

import android.app.Activity;
import android.content.Context;

public class PermissionCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The answer arrives later through the activity's onRequestPermissionsResult, carrying the
        // same requestCode.
        activity.requestPermissions(permissions, requestCode);
    }
}
