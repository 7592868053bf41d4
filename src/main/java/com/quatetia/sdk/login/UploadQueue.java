package com.quatetia.sdk.login;

import com.quatetia.sdk.core.ReportItem;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Batches ReportItems and uploads each batch as one "cdn" custom event from its own worker thread.
 */
public class UploadQueue {

    private Thread worker;
    private final LinkedBlockingQueue<ReportItem> pending = new LinkedBlockingQueue<>();

    private boolean running = false;

    private UploadQueue() {
        worker = createWorkerThread();
    }

    public static UploadQueue create() {
        UploadQueue queue = new UploadQueue();
        // Running from now on, so that a record enqueued before the worker thread is scheduled
        // does not find this queue stopped and replace it.
        queue.running = true;
        queue.worker.start();
        return queue;
    }

    /**
     * The backing queue exists from creation, so the worker and every enqueue share it.
     */
    public void enqueue(ReportItem item) {
        synchronized (pending) {
            pending.offer(item);
        }
    }

    // true once the worker has stopped, so a new queue is needed
    public boolean isStopped() {
        return !running;
    }

    // Flushes pending items every 30 seconds and stops once a flush finds nothing
    public Thread createWorkerThread() {
        return new Thread() {
            @Override
            public void run() {
                running = true;
                while (running) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ignored) {
                    }
                    synchronized (pending) {
                        // An empty queue after the 30 s sleep ends the worker for good. Items
                        // added later are never flushed by it, which is why callers replace
                        // inactive queues.
                        if (pending.size() <= 0) {
                            running = false;
                            break;
                        }
                        // Drains everything pending into one JSON array, sent as a string under
                        // "data".
                        JSONArray arr = new JSONArray();
                        while (true) {
                            ReportItem item = pending.poll();
                            if (item != null) {
                                JSONObject obj = item.toJson();
                                arr.put(obj);
                            } else {
                                break;
                            }
                        }
                        Map<String, Object> params = new HashMap<>();
                        params.put("data", arr.toString());
                        HttpRequest req = RequestFactory.createCustomEventRequest("cdn", params);
                        req.start();
                    }
                }
            }
        };
    }
}
