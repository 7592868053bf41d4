package com.Solralor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.Solralor.SolralorUtils.CommonTool;
import com.Solralor.SolralorUtils.NotificationData;
import com.Solralor.SolralorUtils.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts the game's cached local notifications when they are due. The game stores them in
 * notification_cache.txt as {"notifying":[{NotificationData}, ...]}. Each start re-reads the file
 * and schedules the ones not shown yet (at once when due, else on a main-looper Handler). The
 * notifications shown are remembered (by id and due time) so they are posted once; the CMD extra
 * CLEAR_DATA removes them from the cache file.
 */
public class OnLineService extends Service {
    private static final String TAG = "OnLineService";
    private static final String CACHE_FILE = "notification_cache.txt";
    private static final String KEY_LIST = "notifying";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mShown = new HashSet<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CLEAR_DATA".equals(intent.getStringExtra("CMD"))) {
            clearShown();
        }
        scheduleAll();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Drops every pending post and schedules the cached notifications not shown yet. */
    private void scheduleAll() {
        mHandler.removeCallbacksAndMessages(null);
        JSONArray list = readList();
        for (int i = 0; i < list.length(); i++) {
            final NotificationData data;
            try {
                data = new NotificationData(list.getJSONObject(i));
            } catch (JSONException e) {
                Log.i(TAG, "skip notification " + i + ": " + e.toString());
                continue;
            }
            if (mShown.contains(data.getKey())) {
                continue;
            }
            if (data.isDue()) {
                show(data);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show(data);
                    }
                }, data.getDelayMillis());
            }
        }
    }

    private void show(NotificationData data) {
        NotificationUtil.notifyUser(this, data);
        mShown.add(data.getKey());
    }

    /** Rewrites the cache file without the notifications already shown. */
    private void clearShown() {
        JSONArray list = readList();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                if (mShown.contains(new NotificationData(item).getKey())) {
                    continue;
                }
            } catch (JSONException e) {
                // Not a valid notification; keep it as the game wrote it.
            }
            kept.put(item);
        }
        if (kept.length() != list.length()) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(KEY_LIST, kept);
                CommonTool.writeFile(this, CACHE_FILE, jo.toString());
            } catch (JSONException e) {
                Log.i(TAG, "clear: " + e.toString());
            }
        }
        // The ids stay remembered: the game may write back a list it read before this clear.
    }

    private JSONArray readList() {
        String text = CommonTool.readFile(this, CACHE_FILE);
        if (text.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONArray list = new JSONObject(text).optJSONArray(KEY_LIST);
            return list != null ? list : new JSONArray();
        } catch (JSONException e) {
            Log.i(TAG, "bad cache: " + e.toString());
            return new JSONArray();
        }
    }
}
