package com.Solralor.SolralorUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Runtime permission helpers. checkPermission tells three cases apart: granted, "the system would
 * still show the dialog" (1) and "refused for good" (PERMISSION_DENIED). Permissions already asked
 * for are remembered in the app's SharedPreferences, because a permission never asked for and one
 * refused with "don't ask again" both report no rationale.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    private static final String PREFS_NAME = "solralor_permissions";

    /** Returned by checkPermission when not granted but a request would still show the dialog. */
    public static final int PERMISSION_ASKABLE = 1;

    public static int checkPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 permissions are granted at install time.
            return PackageManager.PERMISSION_GRANTED;
        }
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (!wasAsked(activity, permission) || activity.shouldShowRequestPermissionRationale(permission)) {
            return PERMISSION_ASKABLE;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    public static void requestPermissions(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        prefs(activity).edit().putBoolean(permission, true).apply();
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    public static boolean checkPermissionResult(int grantResult) {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the system settings page of this app, where the user can grant the permission. */
    public static void gotoPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.i(TAG, "cannot open the settings page: " + e.toString());
        }
    }

    private static boolean wasAsked(Context context, String permission) {
        return prefs(context).getBoolean(permission, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
