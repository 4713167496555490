/*
 * Defines what the category screen's view must offer the binder: setters for progress, overlays,
 * items and category, plus navigation to the selection screen and back up. CategoryItem is the
 * immutable row value, and its field-by-field equality lets the binder skip setItems when an equal
 * list arrives.
 */
package capture.lib.views.settings;

import com.google.common.base.Objects;

import java.util.List;

public interface FreeUpSpaceCategoriesView {
  void setProgressBarVisible(boolean visible);

  void setFindingItemsProgress(double progress);

  void setItems(List<CategoryItem> items);

  void setCategory(int category);

  void setOverlayVisible(boolean visible);

  void setOverlayText(String text);

  void setDeletionOverlayVisible(boolean visible);

  void setDeletionProgress(double progress);

  void setErrorOverlayVisible(boolean visible);

  void setSuccessOverlayVisible(boolean visible);

  void setSuccessSumSizeText(String text);

  void setLearnMoreOverlayVisible(boolean visible);

  void goToSelection();

  void navigateUp();

  class CategoryItem {
    public final int type;
    public final boolean enabled;
    public final String infoText;
    public final String spaceText;

    public CategoryItem(int type, boolean enabled, String infoText, String spaceText) {
      this.type = type;
      this.enabled = enabled;
      this.infoText = infoText;
      this.spaceText = spaceText;
    }

    /**
     * Two items are equal when type, enabled flag and both texts match, with null texts counting
     * as equal to null. Any object that is not a CategoryItem, including null, is unequal.
     */
    @Override
    public boolean equals(Object object) {
      if (!(object instanceof CategoryItem)) {
        return false;
      }

      CategoryItem otherEntry = (CategoryItem) object;

      return type == otherEntry.type &&
          enabled == otherEntry.enabled &&
          Objects.equal(infoText, otherEntry.infoText) &&
          Objects.equal(spaceText, otherEntry.spaceText);
    }
  }
}
