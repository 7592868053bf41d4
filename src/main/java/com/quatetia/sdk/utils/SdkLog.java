/*
 * Writes info-level messages to logcat under a fixed tag, but only while DebugConfig reports
 * logging as enabled.
 */
package com.quatetia.sdk.utils;

import android.util.Log;

import com.quatetia.sdk.core.DebugConfig;

public class SdkLog {
	public static void logInfo(String message) {
		if (DebugConfig.isLogEnabled()) {
			Log.i("Example_SDK_1.1.2", message);
		}
	}
}
