package com.quatetia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;

/**
 * Receives the install referrer and starts install/open tracking.
 */
public class InstallReceiver extends BroadcastReceiver {

    /**
     * Runs AnalyticsManager.initTracking on the handler after delay ms.
     */
    public static void schedule(Handler handler, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().initTracking();
            }
        }, delay);
    }

    /**
     * Stores the referrer under the key that DeviceInfo.getCampaign reads.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        SdkLog.logInfo("install referrer " + referrer);
        if (!TextUtils.isEmpty(referrer)) {
            PrefStore.saveString("qwradslfkjalser", referrer);
        }
    }
}
