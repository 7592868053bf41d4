/*
 * Static helpers that collect device, app and install attributes. They read the context from
 * ActivityHolder unless a Context is passed in. The advertising ID is cached in a static field
 * once a lookup returns a non-empty value. The channel name is cached once it is non-null. Other
 * values are read fresh on every call. getDeviceId hashes package name, Android ID and advertising
 * ID into one id, which PrefStore then keeps across calls.
 */
package com.quatetia.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.quatetia.sdk.utils.EncryptUtil;
import com.quatetia.sdk.utils.PrefStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceInfo {
    private static String advertisingId;

    /**
     * 获取Google广告ID，获取失败时返回空字符串
     */
    public static String getAdvertisingId() {
        // Returns the cached value only when it is non-empty, so a null or empty earlier result
        // leads to a fresh lookup.
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(ActivityHolder.getContext()).getId();
            advertisingId = id;
            return advertisingId;
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取googleAdId
     */
    public static String getAdvertisingIdOrDefault() {
        return getAdvertisingId();
    }

    /**
     * Android ID
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(ActivityHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionCode() {
        String version = "";
        try {
            // versionCode is an int turned into text by concatenation, so 42 becomes the string
            // 42. Any lookup failure leaves the empty string.
            version = ActivityHolder.getContext().getPackageManager().getPackageInfo(ActivityHolder.getContext().getPackageName(), 0).versionCode + "";
        } catch (Exception e) {
        }
        return version;
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            versionName = ActivityHolder.getContext().getPackageManager().getPackageInfo(ActivityHolder.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static String getNetworkCountry() {
        TelephonyManager tm = (TelephonyManager) ActivityHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    public static String getScreenResolution() {
        DisplayMetrics dm;
        dm = ActivityHolder.getContext().getResources().getDisplayMetrics();
        // Width comes before height, so 1080 by 2340 pixels gives the string 1080x2340.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getLocale() {
        // Locale.toString joins language and country with an underscore, for example en_US.
        return ActivityHolder.getContext().getResources().getConfiguration().locale.toString();
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkType() {
        String networkType = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) ActivityHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // The result is WIFI for a Wi-Fi connection. It is empty for mobile, for no active
            // network, for any other type, and whenever an exception is caught.
            if (networkInfo != null) {
                //读取APN代理用户
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Cursor c = ActivityHolder.getContext().getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
                    if (c != null) {
                        // The finally closes the APN cursor even if moving it or reading the user
                        // column throws; the outer catch then absorbs the exception.
                        try {
                            c.moveToFirst();
                            String user = c.getString(c.getColumnIndex("user"));
                            if (!TextUtils.isEmpty(user)) {
                                //什么都不做
                            }
                        } finally {
                            c.close();
                        }
                    }
                    networkType = "";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "WIFI";
                }
            }
        } catch (Exception ignored) {

        }
        return networkType;
    }

    public static String getSimOperator() {
        String mccmnc;
        TelephonyManager telManager = (TelephonyManager) ActivityHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is read only when the SIM state is READY; otherwise, or when the code
        // is null, the result is empty. The code is MCC followed by MNC, so 310 and 260 give
        // 310260.
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mccmnc = telManager.getSimOperator();
            if (mccmnc == null) {
                mccmnc = "";
            }
        } else {
            mccmnc = "";
        }
        return mccmnc;
    }

    public static String getChannelName() {
        if (channelName != null) {
            return channelName;
        }

        try {
            ZipFile zipfile = new ZipFile(ActivityHolder.getContext().getApplicationInfo().sourceDir);
            // Scans the installed APK's zip entries and stops at the first name starting with
            // META-INF/YZW_, keeping the rest as the channel. The prefix is 13 characters (14 with
            // a leading slash), so META-INF/YZW_abc gives abc.
            for (Enumeration<? extends ZipEntry> entries = zipfile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String key = entry.getName();
                if (key.startsWith("META-INF/YZW_")) {
                    channelName = key.substring(13, key.length());
                    break;
                } else if (key.startsWith("/META-INF/YZW_")) {
                    channelName = key.substring(14, key.length());
                    break;
                }
            }
            zipfile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When the APK has no marker entry, the channel falls back to the config value
        // customerChannelName.
        if (TextUtils.isEmpty(channelName)) {
            channelName = PrefStore.getConfigValue("customerChannelName");
        }

        // A null channel is returned as an empty string. An empty string stored in channelName
        // counts as cached, because the check at the top only looks for null.
        return TextUtils.isEmpty(channelName) ? "" : channelName;
    }

    public static String getCampaign() {
        // A value stored under this PrefStore key wins, even if it is empty. Only when it is
        // absent is the OKGAME_CAMPAIGN manifest meta-data used, and if that is empty the result
        // is other.
        String campaign = PrefStore.getString("qwradslfkjalser", null);
        if (campaign == null) {
            campaign = DeviceInfo.getMetaDataValue(ActivityHolder.getContext(), "OKGAME_CAMPAIGN");
            if (campaign == null || campaign.length() == 0) {
                campaign = "other";
            }
        }
        return campaign;
    }

    public static String getMetaDataValue(Context context, String key) {
        String value = null;
        Bundle metaData = getMetaDataBundle(context);
        if (null != metaData) {
            // Bundle.getString gives null for a missing key or a non-string value, such as integer
            // meta-data. Either way the result becomes an empty string.
            value = metaData.getString(key);
        }
        if (null == value) {
            value = "";
        }
        return value;
    }

    /**
     * Returns null when the context is null, the package is not found, or the app declares no
     * meta-data.
     */
    private static Bundle getMetaDataBundle(Context context) {
        Bundle metaData = null;

        if (null != context) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context
                        .getPackageName(), PackageManager.GET_META_DATA);
                if (null != ai) {
                    metaData = ai.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return metaData;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Returns a two-element array holding width then height in pixels, taken from the default
        // display.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns 1 if any check matches, else 0. The tag check takes "test-keys" or "dev-keys".
     */
    public static int getRootStatus() {
        // Checks run in order and stop at the first hit: build tags first, then the Superuser.apk
        // path, then the su binary path.
        String tags = Build.TAGS;
        if (tags != null && (tags.contains("test-keys") || tags.contains("dev-keys"))) {
            return 1;
        }

        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return 1;
        }

        file = new File("/system/xbin/su");
        if (file.exists()) {
            return 1;
        }

        return 0;
    }

    public static String getDeviceId() {
        Context context = ActivityHolder.getContext();
        // The hash is computed only while the stored id is empty. After it is saved, the same id
        // comes back even if the Android ID or advertising ID change later. An advertising ID that
        // is empty on the first call stays part of the hash.
        String id = PrefStore.getString("akljqwerlewkrjads", "");
        if (TextUtils.isEmpty(id)) {
            id = EncryptUtil.md5(context.getPackageName() + getAndroidId() + getAdvertisingIdOrDefault());
            PrefStore.saveString("akljqwerlewkrjads", id);
        }
        return id;
    }

    /**
     * Holds the channel looked up by getChannelName; null means no lookup has been done yet.
     */
    private static String channelName = null;
}
