// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is served by no registry here):
// a push read from the extras it arrives with. Keys "from", "google.to", "google.message_id",
// "message_type", "google.priority" ("high"/"normal") and "google.sent_time" (long) describe it;
// every other string extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public int getPriority() {
        String priority = extras.getString("google.priority");
        return "high".equals(priority) ? PRIORITY_HIGH : "normal".equals(priority) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }

    public long getSentTime() {
        return extras.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.equals("from") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
