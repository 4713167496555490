package capture.lib.state.derived.cards;

import java.util.List;

class CardSectionFactory {
  /**
   * Despite the method name, the swimlane flag stays false because the Builder forces it. The
   * forceShowUnreadIndicators argument is ignored here, and unread indicators are always on.
   */
  static CardSection createSwimlaneSection(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", cards, true).build();
  }

  /**
   * As with createSwimlaneSection, the flag argument is ignored and unread indicators are always
   * on.
   */
  static CardSection createSwimlaneSectionWithHeading(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, cards, true).build();
  }

  static CardSection createSection(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", cards, forceShowUnreadIndicators).build();
  }

  static CardSection createSection(long sectionId, CardEntry card, boolean forceShowUnreadIndicators) {
    return new CardSection.Builder(sectionId, "", card, forceShowUnreadIndicators).build();
  }

  static CardSection createSectionWithHeading(long sectionId, List<CardEntry> cards, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, cards, forceShowUnreadIndicators).build();
  }

  static CardSection createSectionWithHeading(long sectionId, CardEntry card, boolean forceShowUnreadIndicators, String sectionTitle) {
    return new CardSection.Builder(sectionId, sectionTitle, card, forceShowUnreadIndicators).build();
  }
}
