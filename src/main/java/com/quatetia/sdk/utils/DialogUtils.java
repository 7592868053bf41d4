/*
 * Makes an AlertDialog builder with a title and message already set; the caller adds buttons and
 * shows it.
 */
package com.quatetia.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static AlertDialog.Builder createAlertBuilder(Context context, String title, String message) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }
}
