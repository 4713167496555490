// Stand-in for the Leanplum SDK's inbox message (not served): a message's fields, read state and removal from the inbox.
package com.leanplum;

import android.net.Uri;

import java.util.Date;

import org.json.JSONObject;

public class LeanplumInboxMessage {

    private final LeanplumInbox inbox;
    private final String messageId;
    private final String title;
    private final String subtitle;
    private final Date deliveryTimestamp;
    private final Uri imageUrl;
    private final JSONObject data;
    private boolean read;

    LeanplumInboxMessage(LeanplumInbox inbox, String messageId, String title, String subtitle,
            Date deliveryTimestamp, Uri imageUrl, JSONObject data) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.title = title;
        this.subtitle = subtitle;
        this.deliveryTimestamp = deliveryTimestamp;
        this.imageUrl = imageUrl;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Date getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public JSONObject getData() {
        return data;
    }

    public synchronized boolean isRead() {
        return read;
    }

    /**
     * Marks the message read only locally and notifies the inbox, unlike the Leanplum SDK, which
     * also reports it to its server.
     */
    public void read() {
        synchronized (this) {
            if (read) {
                return;
            }
            read = true;
        }
        inbox.notifyChanged();
    }

    public void remove() {
        inbox.remove(messageId);
    }
}
