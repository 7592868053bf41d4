package com.Solralor.SolralorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification, read from a JSON object sent by the game:
 * {"id": int (required), "title": text, "content": text, "time": due time in epoch SECONDS}.
 * A missing or 0 "time" means due at once.
 */
public class NotificationData {
    private final int id;
    private final String title;
    private final String content;
    private final long time;

    public NotificationData(JSONObject jo) throws JSONException {
        id = jo.getInt("id");
        title = jo.optString("title", "");
        content = jo.optString("content", "");
        time = jo.optLong("time", 0);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** Due time in epoch seconds. */
    public long getTime() {
        return time;
    }

    public boolean isDue() {
        return getDelayMillis() == 0;
    }

    /** Milliseconds until the notification is due, 0 when it is already due. */
    public long getDelayMillis() {
        return Math.max(0, time * 1000 - System.currentTimeMillis());
    }

    /** Tells this occurrence apart from a later one that reuses the same id. */
    public String getKey() {
        return id + ":" + time;
    }
}
