// Stand-in for the Leanplum SDK's inbox (not served): holds the inbox messages in memory (none arrive, as there is no server) and tells the handlers of changes and syncs.
package com.leanplum;

import com.leanplum.callbacks.InboxChangedCallback;
import com.leanplum.callbacks.InboxSyncedCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeanplumInbox {

    private final Map<String, LeanplumInboxMessage> messages = new LinkedHashMap<>();
    private final List<InboxChangedCallback> changedHandlers = new CopyOnWriteArrayList<>();
    private final List<InboxSyncedCallback> syncedHandlers = new CopyOnWriteArrayList<>();

    LeanplumInbox() {
    }

    public void addChangedHandler(InboxChangedCallback handler) {
        if (handler != null) {
            changedHandlers.add(handler);
        }
    }

    public void removeChangedHandler(InboxChangedCallback handler) {
        changedHandlers.remove(handler);
    }

    public void addSyncedHandler(InboxSyncedCallback handler) {
        if (handler != null) {
            syncedHandlers.add(handler);
        }
    }

    public void removeSyncedHandler(InboxSyncedCallback handler) {
        syncedHandlers.remove(handler);
    }

    public synchronized List<String> messagesIds() {
        return new ArrayList<>(messages.keySet());
    }

    public synchronized LeanplumInboxMessage messageForId(String messageId) {
        return messages.get(messageId);
    }

    void remove(String messageId) {
        synchronized (this) {
            if (messages.remove(messageId) == null) {
                return;
            }
        }
        notifyChanged();
    }

    void notifyChanged() {
        for (InboxChangedCallback handler : changedHandlers) {
            handler.inboxChanged();
        }
    }

    void notifySynced(boolean success) {
        for (InboxSyncedCallback handler : syncedHandlers) {
            handler.onForceContentUpdate(success);
        }
    }
}
