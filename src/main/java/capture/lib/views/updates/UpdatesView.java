/*
 * Receives the card sections an updates screen should display.
 */
package capture.lib.views.updates;

import capture.lib.state.derived.cards.CardSection;

import java.util.List;

public interface UpdatesView {
    void setCardSections(List<CardSection> sections);
}
