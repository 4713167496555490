/*
 * Holds an immutable remote card, built by filling Builder's public fields and calling
 * createObject, which copies each field once. The only mutable part is the once-only identifier,
 * computed from title, subtitle and action text on first request and then cached.
 */
package capture.lib.state;

import com.google.common.base.Strings;

public class RemoteCard {
    public final String remoteId;
    public final String title;
    public final String subtitle;
    public final Double deliveryTime;
    public final boolean isRead;

    public final String imageUri;
    public final String actionText;
    public final boolean persistent;
    public final boolean whiteText;
    public final boolean onceOnly;
    public final String backgroundColor;
    public final int layout;

    /**
     * Not set by the constructor; filled on the first getOnceOnlyIdentifier call.
     */
    private String onceOnlyIdentifier;

    /**
     * The read identifier is the remote id, while the once-only identifier depends only on the
     * text, so cards with different ids but identical text share one once-only identifier.
     */
    public String readIdentifier() {
        return remoteId;
    }

    public String getOnceOnlyIdentifier() {
        // A null result from the hash leaves the field empty, so each later call computes it again
        // until it succeeds.
        if (Strings.isNullOrEmpty(onceOnlyIdentifier)) {
            onceOnlyIdentifier =  OnceOnlyRemoteCardManager.calculateOnceOnlyIdentifier(
                    title, subtitle, actionText);
        }

        return onceOnlyIdentifier;
    }

    private RemoteCard(Builder builder) {
        this.remoteId = builder.remoteId;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.deliveryTime = builder.deliveryTime;
        this.isRead = builder.isRead;

        this.imageUri = builder.imageUri;
        this.actionText = builder.actionText;
        this.persistent = builder.persistent;
        this.whiteText = builder.whiteText;
        this.onceOnly = builder.onceOnly;
        this.backgroundColor = builder.backgroundColor;
        this.layout = builder.layout;
    }

    /**
     * Any field left unset defaults to null, false or 0 in the built card.
     */
    public static class Builder {
        public String remoteId;
        public String title;
        public String subtitle;
        public Double deliveryTime;
        public boolean isRead;

        public String imageUri;
        public String actionText;
        public boolean persistent;
        public boolean whiteText;
        public boolean onceOnly;
        public String backgroundColor;
        public int layout;

        public RemoteCard createObject() {
            return new RemoteCard(this);
        }
    }
}
