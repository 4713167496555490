/*
 * Drives the screen where files in the chosen free-up-space category are selected for deletion.
 * viewPropsSelector gathers the category's files, the selected subset, deselected ids, selected
 * size, slider state and preview flag into ViewProps, and selectDerivedState pushes only what
 * changed to the view. Taps, long presses and slider moves dispatch FreeUpSpaceActions, while item
 * binders created here can ask this binder whether an item is a video or deselected. Deleting
 * hands the work to the service, reports a count to analytics and navigates up. Listening is
 * wrapped in a service session.
 */
package capture.lib.views.settings;

import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector6;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.FreeUpSpaceService;
import capture.lib.state.StateStore;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSelectors;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSliderStateSelector;
import capture.lib.util.Identifiable;
import capture.lib.util.MiscUtil;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;

public class FreeUpSpaceSelectionBinder extends BaseUpdatingViewBinder {
  public FreeUpSpaceSelectionBinder(
      FreeUpSpaceSelectionView view,
      FreeUpSpaceService freeUpSpaceService,
      UpdateCoordinator updateCoordinator,
      StateStore stateStore,
      ImageFetcher imageFetcher,
      Analytics analytics
  ) {
    super(updateCoordinator);

    this.view = view;
    this.freeUpSpaceService = freeUpSpaceService;
    this.stateStore = stateStore;
    this.imageFetcher = imageFetcher;
    this.analytics = analytics;
  }

  public FreeUpSpaceSelectionItemBinder createItemBinder(FreeUpSpaceSelectionItemView view) {
    // Each item binder receives this binder along with its own view.
    return new FreeUpSpaceSelectionItemBinder(view, this);
  }

  @Override
  public void startListeningForUpdates() {
    freeUpSpaceService.startSession();
    super.startListeningForUpdates();

    analytics.moveToState("Free Up Space selection");
  }

  @Override
  public void stopListeningForUpdates() {
    Logger.debug("FreeUpSpaceSelectionBinder stopListeningForUpdates");

    freeUpSpaceService.stopSession();

    super.stopListeningForUpdates();

    analytics.exitCurrentState();
  }

  public boolean isItemVideo(Identifiable item) {
    // The cast requires every item passed here to be a FileObject; any other Identifiable throws
    // ClassCastException.
    FileObject fileObject = (FileObject) item;
    return fileObject.isVideo();
  }

  public boolean isItemDeselected(long fileId) {
    // Returns false until the first props are applied; otherwise it looks the id up in the
    // immutable set.
    return currProps != null && currProps.deselectedFileIds.contains(fileId);
  }

  public void onItemClicked(long fileObjectId) {
    // Only dispatches; the changed selection reaches the view through the next applied props.
    stateStore.dispatch(new FreeUpSpaceActions.ToggleSelection(fileObjectId));
  }

  public void onItemLongPressed(long fileObjectId) {
    // Sets the preview id in the store; showPreview follows once previewVisible becomes true.
    stateStore.dispatch(new FreeUpSpaceActions.PreviewItem(fileObjectId));
  }

  public void onSliderMoved(int position) {
    stateStore.dispatch(new FreeUpSpaceActions.CutoffPositionChanged(position));
  }

  public void onNavigateUpClicked() {
    view.navigateUp();
  }

  public void onDeleteClicked() {
    // Counts every item of the current category in the last applied props, or 0 if none have been
    // applied yet. That count is then sent to both analytics calls.
    int selectedFilesCount = currProps != null && currProps.items != null ? currProps.items.size() : 0;

    // Deletion is started on the service before the analytics calls and navigation.
    freeUpSpaceService.deleteSafeSelectedLocalAssetsFromCurrCategory();
    analytics.pressFreeUpAccept(selectedFilesCount);
    analytics.backend().freeUpSpaceFilesToDelete(selectedFilesCount);

    view.navigateUp();
  }

  @Override
  public Runnable selectDerivedState(SelectorContext context) {
    ViewProps newProps = context.select(viewPropsSelector);

    // This is an identity check: an unchanged ViewProps instance means no view work.
    if (newProps == currProps) {
      return UpdateCoordinator.noop;
    }

    return () -> {
      ViewProps oldProps = currProps;

      currProps = newProps;

      // The item list and the deselected set are compared by reference, so a new instance resends
      // the whole list even when its contents match. A change to the deselected set alone also
      // resends it. The list is wrapped read-only before it reaches the view.
      if (oldProps == null || newProps.items != oldProps.items || newProps.deselectedFileIds != oldProps.deselectedFileIds) {
        view.setItems(Collections.unmodifiableList(newProps.items));
      }
      if (oldProps == null || !Objects.equal(newProps.sumSizeText, oldProps.sumSizeText)) {
        view.setSumSizeText(newProps.sumSizeText);
      }
      if (oldProps == null || !Objects.equal(newProps.progressSpinnerVisible, oldProps.progressSpinnerVisible)) {
        view.setProgressSpinnerVisible(newProps.progressSpinnerVisible);
      }
      if (oldProps == null || !Objects.equal(newProps.sliderState.visible, oldProps.sliderState.visible)) {
        view.setSliderSectionVisible(newProps.sliderState.visible);
      }
      // Slider text, maximum and position are compared and pushed only while the slider section is
      // visible.
      if (newProps.sliderState.visible) {
        if (oldProps == null || !Objects.equal(newProps.sliderState.text, oldProps.sliderState.text)) {
          view.setSliderText(newProps.sliderState.text);
        }
        if (oldProps == null || !Objects.equal(newProps.sliderState.max, oldProps.sliderState.max)) {
          view.setSliderMax(newProps.sliderState.max);
        }
        if (oldProps == null || !Objects.equal(newProps.sliderState.pos, oldProps.sliderState.pos)) {
          view.setSliderPos(newProps.sliderState.pos);
        }
      }
      if (oldProps == null || !Objects.equal(newProps.deleteButtonEnabled, oldProps.deleteButtonEnabled)) {
        view.setDeleteButtonEnabled(newProps.deleteButtonEnabled);
      }
      // showPreview fires only when previewVisible becomes true, or is true on the first apply;
      // nothing is sent when it becomes false.
      if ((oldProps == null || !Objects.equal(newProps.previewVisible, oldProps.previewVisible)) && newProps.previewVisible) {
        view.showPreview();
      }
    };
  }

  /**
   * Maps six inputs by position, so the order of the selectors must match the order of the map
   * parameters.
   */
  public static final Selector<ViewProps> viewPropsSelector = new MappingSelector6<List<FileObject>, List<FileObject>, ImmutableSet<Long>, Long, FreeUpSpaceSliderStateSelector.SliderState, Boolean, ViewProps>(
      FreeUpSpaceSelectors.currCategorySelector,
      FreeUpSpaceSelectors.selectedCurrCategorySelector,
      FreeUpSpaceSelectors.deselectedFileIdsSelector,
      FreeUpSpaceSelectors.sumSelectedSizeSelector,
      FreeUpSpaceSelectors.sliderStateSelector,
      FreeUpSpaceSelectors.previewVisibleSelector
  ) {
    @Override
    public ViewProps map(
        List<FileObject> items,
        List<FileObject> selectedItems,
        ImmutableSet<Long> deselectedFileIds,
        Long sumSelectedSize,
        FreeUpSpaceSliderStateSelector.SliderState sliderState,
        Boolean previewVisible
    ) {
      return new ViewProps(
          items,
          selectedItems,
          deselectedFileIds,
          sumSelectedSize,
          sliderState,
          previewVisible
      );
    }
  };

  public static final class ViewProps {
    public final List<FileObject> items;
    public final ImmutableSet<Long> deselectedFileIds;
    public final String sumSizeText;
    public final boolean progressSpinnerVisible;
    public final FreeUpSpaceSliderStateSelector.SliderState sliderState;
    public final boolean deleteButtonEnabled;
    public final boolean previewVisible;

    public ViewProps(
        List<FileObject> items,
        List<FileObject> selectedItems,
        ImmutableSet<Long> deselectedFileIds,
        Long sumSelectedSize,
        FreeUpSpaceSliderStateSelector.SliderState sliderState,
        Boolean previewVisible
    ) {
      this.items = items;
      this.deselectedFileIds = deselectedFileIds;
      // Human-readable size of the selected files in the current category.
      this.sumSizeText = MiscUtil.createSizeStringFromBytes(sumSelectedSize);
      // Always false, so setProgressSpinnerVisible is called only on the first apply.
      this.progressSpinnerVisible = false;
      this.sliderState = sliderState;
      // Delete is enabled only when at least one file in the current category is selected.
      this.deleteButtonEnabled = selectedItems.size() > 0;
      this.previewVisible = previewVisible;
    }
  }

  /**
   * Holds the last applied props; it is null before the first update.
   */
  private FreeUpSpaceSelectionBinder.ViewProps currProps;

  private final FreeUpSpaceSelectionView view;
  private final FreeUpSpaceService freeUpSpaceService;
  private final Analytics analytics;

  final ImageFetcher imageFetcher;

  private final StateStore stateStore;
}
