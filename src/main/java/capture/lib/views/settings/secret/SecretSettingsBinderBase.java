package capture.lib.views.settings.secret;

import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.ImmutableListMultimap;

/**
 * base class for binders displaying secret settings items
 */
public abstract class SecretSettingsBinderBase extends BaseUpdatingViewBinder {

  protected final SecretSettingsView view;

  /**
   * Keeps the view so that updates produced by selectDerivedState can be applied to it.
   */
  protected SecretSettingsBinderBase(SecretSettingsView view, UpdateCoordinator updateCoordinator) {
    super(updateCoordinator);
    this.view = view;
  }

  /**
   * returns the selector for the multimap of settings by category that will be used by the view
   * @return         the selector that provides the items
   */
  protected abstract Selector getItemsSelector();

  /**
   * compares the prev and current selected items and calls setItemsByCategory on the view if they are not equal
   */
  @Override
  public Runnable selectDerivedState(SelectorContext ctx) {
    ImmutableListMultimap<String, SecretSettingsItem> items = (ImmutableListMultimap<String, SecretSettingsItem>) ctx.select(getItemsSelector());
    // Skips only when a previous selection exists and the multimap is equal. Item equality ignores
    // setters, so changing only a setter does not trigger a redraw.
    boolean skipUpdate = ctx.selectPrev(this) != null && items.equals(ctx.selectPrev(this.getItemsSelector()));

    if (skipUpdate) {
      return UpdateCoordinator.noop;
    } else {
      // The view update is deferred; it runs when the coordinator executes the returned Runnable.
      return () -> {
        this.view.setItemsByCategory(items);
      };
    }
  }
}
