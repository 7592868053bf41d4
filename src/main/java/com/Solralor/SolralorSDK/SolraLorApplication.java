/*
 * Runs once when the app process starts. It copies the manifest meta-data into the static fields
 * of SolraLorConfig and then starts the SDK with the Client ID it just read. Sandbox mode is
 * switched off.
 */
package com.Solralor.SolralorSDK;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Objects;

import com.Solralor.SolraLorConfig;
import com.quatetia.sdk.QuatetiaSDK;

public class SolraLorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before initSDK, because ClientId keeps its empty default until this reads the
        // Client_ID meta-data key.
        metaDataInit();
        // 在Application的onCreate方法中初始化
        QuatetiaSDK.initSDK(this, SolraLorConfig.ClientId);
        QuatetiaSDK.getInstance().setSandbox(false);
        Log.i(SolraLorConfig.UnityTAG, "SDK init from application: " + SolraLorConfig.ClientId);
    }

    private void metaDataInit() {
        try {
            // GET_META_DATA is needed, or applicationInfo.metaData is not filled in.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data key leaves the setting empty.
            SolraLorConfig.appId = Objects.toString(applicationInfo.metaData.get("JH_APPID"), "");
            SolraLorConfig.acid = Objects.toString(applicationInfo.metaData.get("JH_ACID"), "");
            SolraLorConfig.channelId = Objects.toString(applicationInfo.metaData.get("JH_CHANNEL_ID"), "");
            SolraLorConfig.gameChannelId = Objects.toString(applicationInfo.metaData.get("JH_GAME_CHANNEL_ID"), "");

            SolraLorConfig.ShopPrefix = Objects.toString(applicationInfo.metaData.get("SHOP_PREFIX"), "");
            SolraLorConfig.ClientId = Objects.toString(applicationInfo.metaData.get("Client_ID"), "");

            Log.i(SolraLorConfig.UnityTAG, "SDK get meta data success");
        } catch (PackageManager.NameNotFoundException e) {
            // The exception comes from getApplicationInfo, before any assignment, so every setting
            // keeps its empty default and initSDK still runs with an empty ClientId.
            Log.i(SolraLorConfig.UnityTAG, "SDK get meta data fail, log: " + e.toString());
        }
    }
}
