/*
 * Shortcuts over CardSection.Builder. The swimlane variants pass showAsSwimlane true and the
 * others pass false, and variants without a heading use an empty title. None of them sets size
 * specs, so dimensions come from the fallback multipliers: 0.45 of the span for swimlane width,
 * the full span otherwise, and a height of 0.8 of the card width.
 */
package capture.lib.state.derived.cards;

import java.util.List;

class CardSectionFactory {
  static CardSection createSwimlaneSection(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", cards, true, forceShowUnreadIndicators).build();
  }

  static CardSection createSwimlaneSectionWithHeading(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, cards, true, forceShowUnreadIndicators).build();
  }

  static CardSection createSection(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", cards, false, forceShowUnreadIndicators).build();
  }

  /**
   * The single-card overloads go through the one-card Builder constructor, so they never produce a
   * swimlane.
   */
  static CardSection createSection(long sectionId, CardEntry card, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", card, forceShowUnreadIndicators).build();
  }

  static CardSection createSectionWithHeading(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, cards, false, forceShowUnreadIndicators).build();
  }

  static CardSection createSectionWithHeading(long sectionId, CardEntry card, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, card, forceShowUnreadIndicators).build();
  }
}
