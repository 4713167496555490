/*
 * Source of remote cards: it reports changed card ids to one listener and creates, activates and
 * removes cards by remote id.
 */
package capture.lib.services;

import capture.lib.state.RemoteCard;

import java.util.List;

public interface RemoteCardProvider {
    interface OnCardsChangedListener {
        void onCardsChanged(List remoteIds);
    }

    void setOnCardsChangedListener(OnCardsChangedListener l);
    RemoteCard create(String remoteId);
    void activate(String remoteId);
    void remove(String remoteId);
}
