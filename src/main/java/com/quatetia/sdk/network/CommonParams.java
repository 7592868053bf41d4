/*
 * Keeps the current app, account, server and role as mutable static strings, and builds a new map
 * of device, app and network fields on every getCommonParams call. HttpRequest.buildJson merges
 * that map into each request and uses the static values for identity keys the request did not set
 * itself.
 */
package com.quatetia.sdk.network;

import android.os.Build;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DeviceInfo;

import java.util.HashMap;

public class CommonParams {

    /**
     * These start empty and are assigned from outside; until then every request sends empty
     * strings for them.
     */
    public static String appId = "";
    public static String accountId = "";
    public static String serverId = "";

    public static String serverName = "";
    public static String roleId = "";
    public static String roleName = "";

    public static HashMap<String, String> getCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("model", Build.MODEL);
        // The "imei" key holds the advertising ID or its default from DeviceInfo; all values are
        // stored as DeviceInfo returns them.
        params.put("imei", DeviceInfo.getAdvertisingIdOrDefault());
        params.put("androidid", DeviceInfo.getAndroidId());
        params.put("appVersionCode", DeviceInfo.getVersionCode());
        params.put("appVersionName", DeviceInfo.getVersionName());
        params.put("sysVersionCode", Build.VERSION.SDK_INT + "");
        params.put("sysVersionName", Build.VERSION.RELEASE);
        //手机的配置
        params.put("language", DeviceInfo.getLocale());
        params.put("screenSize", DeviceInfo.getScreenResolution());
        params.put("package", ActivityHolder.getContext().getPackageName());
        params.put("gid", DeviceInfo.getAdvertisingId());
        params.put("campaign", DeviceInfo.getCampaign());
        params.put("netType", DeviceInfo.getNetworkType());
        params.put("phoneMnc", DeviceInfo.getSimOperator());
        params.put("countryCode", DeviceInfo.getNetworkCountry());
        params.put("platform", "android");
        params.put("channel", DeviceInfo.getChannelName());
        params.put("customerId", DeviceInfo.getDeviceId());
        params.put("versionType", "gamesdk");//区分sdk类型
        params.put("isRooted", String.valueOf(DeviceInfo.getRootStatus()));
        return params;
    }
}
