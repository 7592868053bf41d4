/*
 * Reports CDN download progress in batches, and reports CDN errors at once. report posts a
 * RecordTask onto a private handler thread. That task timestamps a DownloadRecord and adds it to
 * the UploadQueue for its name_version key, making a new queue when none exists or the old one has
 * stopped. The UploadQueue workers later turn the queued records into JSON and send them as "cdn"
 * custom events.
 */
package com.quatetia.sdk.login;

import android.os.Handler;
import android.os.HandlerThread;

import com.quatetia.sdk.core.ReportItem;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects CDN download progress records and uploads them in batches, one UploadQueue per
 * name_version.
 */

public class DownloadStatReporter {

    /**
     * Backed by a dedicated HandlerThread, so RecordTasks run one at a time, in the order they
     * were posted.
     */
    private Handler handler;
    private Map<String, UploadQueue> queues = new HashMap<>();

    private static DownloadStatReporter instance;

    private DownloadStatReporter() {
        HandlerThread handlerThread = new HandlerThread("count_time_handler_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Created on the first report or enqueue call, together with its handler thread.
     */
    private static DownloadStatReporter getInstance() {
        if (instance == null) {
            instance = new DownloadStatReporter();
        }
        return instance;
    }

    /**
     * Returns at once; the record is built and queued later on the handler thread.
     */
    public static void report(String name, String version, long size, long current, float speed) {
        getInstance().enqueue(name, version, size, current, speed);
    }

    /**
     * Sent immediately rather than batched. Hashtable rejects null values, so a null msg throws
     * NullPointerException.
     */
    public static void reportCdnError(String msg) {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("er", msg);
        HttpRequest request = RequestFactory.createCustomEventRequest("cdnError", params);
        request.start();
    }

    private void enqueue(String name, String version, long size, long current, float speed) {
        handler.post(new RecordTask(name, version, size, current, speed));
    }

    private class RecordTask implements Runnable {

        String name;
        String version;
        long size;
        long current;
        float speed;

        public RecordTask(String name, String version, long size, long current, float speed) {
            this.name = name;
            this.version = version;
            this.size = size;
            this.current = current;
            this.speed = speed;
        }

        @Override
        public void run() {
            synchronized (queues) {
                DownloadRecord record = new DownloadRecord(name, version, size, current, speed,
                        System.currentTimeMillis());
                // There is one queue per name_version key. A queue whose worker has stopped
                // (isStopped() true) never flushes again, so it is replaced with a fresh one before
                // the record is added.
                UploadQueue queue = queues.get(record.key());
                if (queue == null || queue.isStopped()) {
                    queue = UploadQueue.create();
                    queues.put(record.key(), queue);
                }
                queue.enqueue(record);
            }
        }

    }

    /**
     * An inner class, so each record holds a reference to the reporter instance.
     */
    public class DownloadRecord implements ReportItem {

        private String name;
        private String version;
        private long size;
        private long current;
        private float speed;
        /**
         * The time the RecordTask ran on the handler thread, not the time report was called.
         */
        private long startTime;

        public DownloadRecord(String name, String version, long size, long current, float speed, long time) {
            this.name = name;
            this.version = version;
            this.size = size;
            this.current = current;
            this.speed = speed;
            this.startTime = time;
        }

        /**
         * Every value is written as a string, so a null name becomes "null". downloadTime is whole
         * seconds from creation to this call: created at 1000 ms and serialized at 31500 ms gives
         * 30.
         */
        @Override
        public JSONObject toJson() {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("name", "" + name);
                jObj.put("version", "" + version);
                jObj.put("size", "" + size);
                jObj.put("current", "" + current);
                jObj.put("speed", "" + speed);
                jObj.put("downloadTime", "" + (System.currentTimeMillis() - startTime) / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj;
        }

        /**
         * Records with the same name and version share this key and so share a queue.
         */
        public String key() {
            return name + "_" + version;
        }
    }

}
