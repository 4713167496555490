/*
 * Me screen contract: card sections, an updates button, an unread indicator and a memories tooltip
 * shown after a delay.
 */
package capture.lib.views.me;

import capture.lib.state.derived.cards.CardSection;
import java.util.List;

public interface MeView {
    void setCardSections(List<CardSection> sections);
    void showUpdatesButton(Boolean showUpdatesButton);
    void showUnreadIndicator(Boolean shouldShowUnreadIndicator);
    void showMemoriesTooltip(double delay);
}
