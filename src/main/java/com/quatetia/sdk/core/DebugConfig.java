/*
 * Keeps the Logcat switch both in a static field and in PrefStore under the key showLog.
 */
package com.quatetia.sdk.core;

import com.quatetia.sdk.utils.PrefStore;

/**
 * 调试控制
 */
public class DebugConfig {
    public static boolean logEnabled = true;
    public static boolean debugEnabled = false;

    /**
     * 设置是否启用Logcat输出
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        PrefStore.saveBoolean("showLog", enabled);
    }

    /**
     * 是否启用logcat输出
     */
    public static boolean isLogEnabled() {
        // Each call reloads the stored value and overwrites the field. If nothing was ever saved,
        // this returns false, even though the field starts as true.
        logEnabled = PrefStore.getBoolean("showLog", false);
        return logEnabled;
    }
}
