// Stand-in for Firebase's RemoteMessage: a push message with its sender, message id, data map
// and, if it has a notification body, a Notification. The public constructor lets a host
// program or test build one to deliver.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final String messageId;
    private final Notification notification;
    private final Map<String, String> data;

    /**
     * @param notificationBody body of the notification; null for a data-only message
     *                         (getNotification() then returns null)
     * @param data             key/value payload; null means none
     */
    public RemoteMessage(String from, String messageId, String notificationBody, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    /** Never null. */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
