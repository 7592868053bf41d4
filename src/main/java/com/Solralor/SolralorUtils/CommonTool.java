/*
 * Reads and writes whole text files by name in the app's private files dir, as UTF-8. Neither
 * method throws: failures are logged, and readFile then returns "".
 */
package com.Solralor.SolralorUtils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Small text files in the app's private files dir.
 */
public class CommonTool {
    private static final String TAG = "CommonTool";

    public static void writeFile(Context context, String name, String text) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE without MODE_APPEND truncates, so each call replaces the whole file;
            // openFileOutput writes into getFilesDir, the folder readFile looks in. A name with a
            // path separator makes it throw, which the catch below logs.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write((text == null ? "" : text).getBytes("UTF-8"));
        } catch (Exception e) {
            Log.i(TAG, "writeFile " + name + ": " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** The file's text, or "" when it does not exist or cannot be read. */
    public static String readFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Copies 4096 bytes at a time until read returns -1, and decodes only once at the end,
            // so a multi-byte UTF-8 character split across two chunks still decodes correctly.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            Log.i(TAG, "readFile " + name + ": " + e.toString());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
