package com.Solralor.SolralorUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.quatetia.sdk.core.ActivityHolder;

/**
 * Plain-text clipboard access. The application context given to copyTextToClipboard is kept for
 * the later read (which has no context parameter); before any copy the SDK's application context
 * is used.
 */
public class ClipboardTools {
    private static Context sContext;

    public static void copyTextToClipboard(Context context, String text) {
        sContext = context.getApplicationContext();
        ClipboardManager cm = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** The primary clip's text, or "" when the clipboard holds nothing. */
    public static String getTextFromClipboard() {
        Context context = sContext != null ? sContext : ActivityHolder.getContext();
        if (context == null) {
            return "";
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }
}
