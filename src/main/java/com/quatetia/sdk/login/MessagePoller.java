/*
 * Polls the server for user messages on a background thread while a user is logged in. Each pass
 * sends one request synchronously and shows the first message in the response as a toast five
 * seconds later, unless its id has already been seen. The pass then sleeps for the server's
 * interval, or for 120 seconds after errors. The poll stops itself when AnalyticsManager has no
 * user, and it can be started again afterwards.
 */
package com.quatetia.sdk.login;

import android.text.TextUtils;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagePoller {

    public static MessagePoller getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Non-null only while a polling thread is running; stopPolling clears it.
     */
    private PollingThread poller;

    /**
     * Does nothing if a poller already exists, so repeated calls never start a second thread.
     */
    public void startPolling() {
        if (poller == null) {
            poller = new PollingThread() {
                @Override
                public void run() {
                    while (running) {
                        pollMessages();
                    }
                }
            };
            poller.start();
        }
    }

    /**
     * The loop ends only after the current pollMessages returns, which can be after a long sleep.
     * This method is also called from the polling thread itself when no user is set.
     */
    public void stopPolling() {
        if (poller != null) {
            poller.stopLoop();
            poller = null;
        }
    }

    /**
     * One blocking poll on the polling thread. Every path except a logged-out stop, or a non-200
     * result that parses, ends in a sleep before the loop continues.
     */
    final void pollMessages() {

        if (AnalyticsManager.getInstance().getUser() == null) {
            stopPolling();
            return;
        }

        // Runs the request on this thread and returns the body; null means no response, which
        // leads to a 120 s wait.
        String result = createRequest().startOutOfSelfThread();
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                final int resultCode = json.optInt("resultCode");
                try {
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object or message array throws here. The inner catch logs it,
                    // and the interval sleep below still runs.
                    final JSONArray msgs = data.optJSONArray("message");
                    JSONObject msg = msgs.optJSONObject(0);
                    final String id = msg.optString("id");
                    final String text = msg.optString("content");
                    SdkLog.logInfo("message size " + msgs.length() + "msg: " + text);
                    // Each message id is shown only once; it is marked at once, so polls within
                    // the 5 s delay do not show it again
                    if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(id) && PrefStore.getString("msgId" + id, null) == null) {
                        PrefStore.saveString("msgId" + id, text);
                        QuatetiaSDK.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GameMenu.getInstance().showToast(text);
                            }
                        }, 5000L);
                    }
                } catch (Exception e) {
                    SdkLog.logInfo("解析消息出错，" + e.getMessage());
                }
                if (resultCode == 200) {
                    try {
                        // The interval is in seconds and defaults to 120; a value of 60 sleeps
                        // 60000 ms. A missing data object throws, which leads to the 120 s
                        // fallback.
                        int interval = json.optJSONObject("data").optInt("interval", 120);
                        Thread.sleep(interval * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An interrupt during this sleep reaches the outer catch, which sleeps
                        // another 120 s.
                        Thread.sleep(120000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(120000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                Thread.sleep(120000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private HttpRequest createRequest() {
        return RequestFactory.createOnlineRequest();
    }

    class PollingThread extends Thread {

        /**
         * Volatile, so a stopLoop call from another thread is seen by the loop.
         */
        volatile boolean running;

        /**
         * running is set before the thread starts, so run always enters its loop.
         */
        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        public synchronized void stopLoop() {
            running = false;
        }
    }

    private static class InstanceHolder {
        private static final MessagePoller instance = new MessagePoller();
    }
}
