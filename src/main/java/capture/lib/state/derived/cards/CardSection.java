/*
 * Immutable view model for one section of cards, together with its layout specs. It is built
 * either from a stored section object plus backend cards, or through the Builder that
 * CardSectionFactory uses. getCardDimensions turns the optional string size specs into integer
 * sizes for a given container span. equals and hashCode cover every field, so two sections compare
 * equal only if their cards and specs all match.
 */
package capture.lib.state.derived.cards;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardSectionObject;
import capture.lib.util.Identifiable;
import capture.lib.util.Pair;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.List;
import java.util.Objects;

public class CardSection implements Identifiable {

  public final long id;
  public final String sectionTitle;
  public final List<CardEntry> cards;
  public final boolean showAsSwimlane;
  public final String cardWidth;
  public final String cardMaxWidth;
  public final String cardHeight;
  public final boolean showUnreadIndicators;

  /**
   * Scans every backend card and keeps those whose parent equals this section's id, in iteration
   * order. Sections built from the store always have unread indicators off.
   */
  public CardSection(CardSectionObject dbSection, Iterable<BackendCardObject> cards) {
    id = dbSection.id;
    sectionTitle = dbSection.sectionTitle;
    ImmutableList.Builder<CardEntry> builder = new ImmutableList.Builder<>();
    for (BackendCardObject card : cards) {
      if (card.parent != id) {
        continue;
      }
      builder.add(CardEntry.Builder.fromBackendCardObject(card).build());
    }
    this.cards = builder.build();
    showAsSwimlane = dbSection.showAsSwimlane;
    cardWidth = dbSection.cardWidth;
    cardMaxWidth = dbSection.cardMaxWidth;
    cardHeight = dbSection.cardHeight;
    showUnreadIndicators = false;
  }

  private CardSection(Builder builder) {
    id = builder.sectionId;
    sectionTitle = builder.sectionTitle;
    cards = builder.cards;
    showAsSwimlane = builder.showAsSwimlane;
    cardWidth = builder.cardWidth;
    cardMaxWidth = builder.cardMaxWidth;
    cardHeight = builder.cardHeight;
    showUnreadIndicators = builder.showUnreadIndicators;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CardSection that = (CardSection) o;
    return id == that.id &&
        showAsSwimlane == that.showAsSwimlane &&
        showUnreadIndicators == that.showUnreadIndicators &&
        Objects.equals(sectionTitle, that.sectionTitle) &&
        Objects.equals(cards, that.cards) &&
        Objects.equals(cardWidth, that.cardWidth) &&
        Objects.equals(cardMaxWidth, that.cardMaxWidth) &&
        Objects.equals(cardHeight, that.cardHeight);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, sectionTitle, cards, showAsSwimlane, cardWidth, cardMaxWidth, cardHeight, showUnreadIndicators);
  }

  @Override
  public long getId() {
    return id;
  }

  public String getAutomationId() {
    return "me_section_" + (showAsSwimlane ? "horizontal" : "vertical");
  }

  /**
   * Accepts three forms of spec. Null or empty gives available times fallbackMultiplier. "NN%"
   * gives that percent of available. Any other text is parsed as an absolute integer and ignores
   * available. Text that fails to parse is logged and falls back. Adding 0.5 before the int cast
   * rounds half up for non-negative values. Example: available 400 with "45%" gives
   * 0.45*400+0.5=180.5, which becomes 180; "abc" with fallback 0.8 gives 320.5, which becomes 320.
   */
  private int interpretSizeSpec(int available, String sizeSpec, double fallbackMultiplier) {
    if (Strings.isNullOrEmpty(sizeSpec)) {
      return (int)(available * fallbackMultiplier + 0.5);
    }
    try {
      if (sizeSpec.endsWith("%")) {
        int percent = Integer.parseInt(sizeSpec.substring(0, sizeSpec.length() - 1));
        return (int) ((0.01 * percent) * available + 0.5);
      } else {
        return Integer.parseInt(sizeSpec);
      }
    } catch (NumberFormatException e) {
      Logger.exception(e, "Error parsing size spec of card section: " + sizeSpec);
      return (int)(available * fallbackMultiplier + 0.5);
    }
  }

  /**
   * Width is the smaller of the width spec and the max-width spec, both measured against
   * containerSpan. Height is measured against that resulting card width, not against the
   * container. Example: a swimlane with no specs and a span of 1000 gives width 450 (450.5
   * truncated), max 1000, and height 0.8*450+0.5=360.5, so the result is (450, 360). A vertical
   * section with no specs gives (1000, 800).
   */
  @ObjectiveCName("getCardDimensions:")
  public Pair getCardDimensions(int containerSpan) {
    int sectionWidth = interpretSizeSpec(containerSpan, cardWidth, showAsSwimlane ? 0.45 : 1.0);
    int sectionMaxWidth = interpretSizeSpec(containerSpan, cardMaxWidth, 1.0);
    int cardWidth = Math.min(sectionWidth, sectionMaxWidth);
    int cardHeight = interpretSizeSpec(cardWidth, this.cardHeight, 0.8);
    return new Pair(cardWidth, cardHeight);
  }

  /**
   * Only the first card is inspected. The result is true when its first actionData element is a
   * String starting with the instants prefix; an empty section gives false.
   */
  public boolean isInstantsSection() {
    return cards.size() > 0 && cards.get(0).actionData != null
        && cards.get(0).actionData.length > 0
        && cards.get(0).actionData[0] instanceof String
        && ((String)cards.get(0).actionData[0]).startsWith("capture-app://instants");
  }

  /**
   * The copy constructor keeps every field, including the size specs, so build() on it yields a
   * section equal to the source. The other constructors leave the size specs null.
   */
  public static class Builder {
    private final long sectionId;
    private final String sectionTitle;
    private final List<CardEntry> cards;
    private final boolean showAsSwimlane;
    private String cardWidth;
    private String cardMaxWidth;
    private String cardHeight;
    private final boolean showUnreadIndicators;

    public Builder(CardSection section) {
      sectionId = section.id;
      sectionTitle = section.sectionTitle;
      cards = section.cards;
      showAsSwimlane = section.showAsSwimlane;
      cardWidth = section.cardWidth;
      cardMaxWidth = section.cardMaxWidth;
      cardHeight = section.cardHeight;
      showUnreadIndicators = section.showUnreadIndicators;
    }

    /**
     * Copies the cards into an immutable list. Builders made this way leave all size specs null,
     * so dimensions use the fallbacks.
     */
    public Builder(long sectionId, String sectionTitle, List<CardEntry> cards, boolean showAsSwimlane, boolean showUnreadIndicators) {
      // The cards are copied into an immutable list, so later changes to the caller's list do not
      // reach the section.
      ImmutableList.Builder<CardEntry> builder = new ImmutableList.Builder<>();
      builder.addAll(cards);
      this.sectionId = sectionId;
      this.sectionTitle = sectionTitle;
      this.cards = builder.build();
      this.showAsSwimlane = showAsSwimlane;
      this.showUnreadIndicators = showUnreadIndicators;
    }

    /**
     * The single-card form always sets showAsSwimlane to false.
     */
    public Builder(long sectionId, String sectionTitle, CardEntry card, boolean showUnreadIndicators) {
      ImmutableList.Builder<CardEntry> builder = new ImmutableList.Builder<>();
      builder.add(card);
      this.sectionId = sectionId;
      this.sectionTitle = sectionTitle;
      this.cards = builder.build();
      this.showAsSwimlane = false;
      this.showUnreadIndicators = showUnreadIndicators;
    }

    public CardSection build() {
      return new CardSection(this);
    }
  }
}
