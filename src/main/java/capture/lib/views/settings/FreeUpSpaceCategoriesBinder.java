/*
 * Drives the free-up-space category screen from shared state. viewPropsSelector combines seven
 * selector outputs into an immutable ViewProps, and its constructor works out which overlay
 * applies: scanning, deletion progress, error or success. selectDerivedState compares the selected
 * props with the last applied ones and returns a runnable that pushes only the changed values to
 * the view and reports deletion outcomes to analytics. User actions either dispatch
 * FreeUpSpaceActions to the store or call the service. startListeningForUpdates and
 * stopListeningForUpdates wrap a service session around the time the binder listens.
 */
package capture.lib.views.settings;

import capture.lib.CaptureStrings;
import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector7;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.FreeUpSpaceService;
import capture.lib.state.FreeUpSpaceState;
import capture.lib.state.StateStore;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSelectors;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.gamified.GamifiedOnboardingBinder;

import com.google.common.base.Objects;

import java.util.List;

public class FreeUpSpaceCategoriesBinder extends BaseUpdatingViewBinder {

  public FreeUpSpaceCategoriesBinder(
      FreeUpSpaceCategoriesView view,
      FreeUpSpaceService freeUpSpaceService,
      StateStore stateStore,
      UpdateCoordinator updateCoordinator,
      Analytics analytics,
      AppSettingsService appSettingsService
  ) {
    super(updateCoordinator);
    this.view = view;
    this.freeUpSpaceService = freeUpSpaceService;
    this.stateStore = stateStore;
    this.analytics = analytics;
    this.appSettingsService = appSettingsService;
  }

  @Override
  public void startListeningForUpdates() {
    // The service session starts before the superclass begins listening, and
    // stopListeningForUpdates mirrors this by ending the session before the superclass stops.
    freeUpSpaceService.startSession();
    super.startListeningForUpdates();

    analytics.moveToState("Free Up Space categories");
    analytics.backend().freeUpSpaceOpen();

    // Adds FREE_UP_SPACE_OPEN to the "gamifiedOnboardingCompletions" setting each time the screen
    // starts listening.
    AppSettingsUtil.addToSet(
        appSettingsService,
        "gamifiedOnboardingCompletions",
        GamifiedOnboardingBinder.Completion.FREE_UP_SPACE_OPEN.name()
    );
  }

  @Override
  public void stopListeningForUpdates() {
    freeUpSpaceService.stopSession();
    super.stopListeningForUpdates();

    analytics.exitCurrentState();
  }

  @Override
  public Runnable selectDerivedState(SelectorContext context) {
    ViewProps newProps = context.select(viewPropsSelector);

    // This is an identity check: if the selector yields the same ViewProps instance that was last
    // applied, the noop runnable is returned and nothing is re-rendered.
    if (newProps == currProps) {
      return UpdateCoordinator.noop;
    }

    return () -> {
      // currProps is read and replaced only when the runnable runs, so each comparison below is
      // against the props last pushed to the view. A null oldProps means this is the first apply,
      // which pushes every field except the deletion-progress, failure-count and success fields,
      // which still need their own visibility flags.
      ViewProps oldProps = currProps;

      currProps = newProps;

      if (oldProps == null || !Objects.equal(newProps.progressBarVisible, oldProps.progressBarVisible)) {
        view.setProgressBarVisible(newProps.progressBarVisible);
      }
      if (oldProps == null || !MathUtil.equals(newProps.progress, oldProps.progress)) {
        view.setFindingItemsProgress(newProps.progress);
      }
      if (oldProps == null || !Objects.equal(newProps.overlayVisible, oldProps.overlayVisible)) {
        view.setOverlayVisible(newProps.overlayVisible);
      }
      // Overlay text is pushed only while the overlay is visible, or on the first apply.
      if (oldProps == null || (newProps.overlayVisible && !Objects.equal(newProps.overlayText, oldProps.overlayText))) {
        view.setOverlayText(newProps.overlayText);
      }
      if (oldProps == null || !Objects.equal(newProps.categories, oldProps.categories)) {
        view.setItems(newProps.categories);
      }
      if (oldProps == null || !Objects.equal(newProps.category, oldProps.category)) {
        view.setCategory(newProps.category);
      }
      if (oldProps == null || !Objects.equal(newProps.deletionOverlayVisible, oldProps.deletionOverlayVisible)) {
        view.setDeletionOverlayVisible(newProps.deletionOverlayVisible);
      }
      // Deletion progress is sent only while the deletion overlay shows, so the 0.0 carried
      // outside a deletion session is never sent.
      if (newProps.deletionOverlayVisible && (oldProps == null || !Objects.equal(newProps.deletionProgressPercent, oldProps.deletionProgressPercent))) {
        view.setDeletionProgress(newProps.deletionProgressPercent);
      }
      if (oldProps == null || !Objects.equal(newProps.errorOverlayVisible, oldProps.errorOverlayVisible)) {
        view.setErrorOverlayVisible(newProps.errorOverlayVisible);
      }
      // The failure count goes to both analytics sinks when the error overlay shows and its text
      // differs from the last applied props. Because the check keys on the text, later applies
      // with the same count do not report it again.
      if (newProps.errorOverlayVisible && (oldProps == null || !Objects.equal(newProps.failedCountText, oldProps.failedCountText))) {
        analytics.freeUpSpaceFailedCount(newProps.failedCount);
        analytics.backend().freeUpSpaceFilesFailedToDelete(newProps.failedCount);
      }
      if (oldProps == null || !Objects.equal(newProps.successOverlayVisible, oldProps.successOverlayVisible)) {
        view.setSuccessOverlayVisible(newProps.successOverlayVisible);
      }
      // Success follows the same pattern. The size text is pushed and freed-space analytics are
      // sent once per change of sumDeletedText while the success overlay shows, and a
      // FREE_UP_SPACE_COMPLETE onboarding completion is added.
      if (newProps.successOverlayVisible && (oldProps == null || !Objects.equal(newProps.sumDeletedText, oldProps.sumDeletedText))) {
        view.setSuccessSumSizeText(newProps.sumDeletedText);
        analytics.freedUpSpace(newProps.deletedSpace);
        // Converts bytes to whole mebibytes by integer division, which truncates: 5,767,168 bytes
        // (5.5 MiB) becomes 5.
        analytics.backend().freeUpSpaceSuccessOpen((int) (newProps.deletedSpace / (1024 * 1024)));

        AppSettingsUtil.addToSet(
            appSettingsService,
            "gamifiedOnboardingCompletions",
            GamifiedOnboardingBinder.Completion.FREE_UP_SPACE_COMPLETE.name()
        );
      }

      // This is checked on every apply, not only on a change, so the view is asked to navigate up
      // each time props are applied while the flag is set.
      if (newProps.noInternetConnection) {
        view.navigateUp();
      }
    };
  }

  public void onCategorySelected(int category) {
    // Only updates the store; the view receives the new category through the next applied props.
    stateStore.dispatch(new FreeUpSpaceActions.CategoryChanged(category));
  }

  public void onLearnMoreClicked() {
    // The learn-more overlay is set directly on the view and is not part of ViewProps, so state
    // updates never change it.
    view.setLearnMoreOverlayVisible(true);
    analytics.pressFreeUpSpaceLearnMore();
  }

  public void onCloseLearnMoreOverlayClicked() {
    view.setLearnMoreOverlayVisible(false);
  }

  public void onGoToSelectionClicked(boolean includeDeselected) {
    // The deletion report is reset before the category check, so the reset happens even when the
    // category matches no case and the method returns without navigating.
    stateStore.dispatch(new FreeUpSpaceActions.ResetDeletionReport());

    // Reads currProps, so at least one update must already have been applied. Categories 1 to 5
    // each log their own analytics press: 5 as screenshots, 4 as videos, 3 as old, 2 as recent and
    // 1 as all. Any other value stops here.
    switch (currProps.category) {
      case 5:
        analytics.pressFreeUpScreenshots();
        break;
      case 4:
        analytics.pressFreeUpVideos();
        break;
      case 3:
        analytics.pressFreeUpOld();
        break;
      case 2:
        analytics.pressFreeUpRecent();
        break;
      case 1:
        analytics.pressFreeUpAll();
        break;
      default:
        return;
    }

    // With includeDeselected, the store's selection is reset before the selection screen opens.
    if (includeDeselected) {
      stateStore.dispatch(new FreeUpSpaceActions.ResetSelection());
    }
    view.goToSelection();
  }

  public void onCloseSuccessOverlayClicked() {
    // Does not touch the view; the overlay's visibility comes only from ViewProps.
    freeUpSpaceService.initState();
  }

  public void onUpClicked() {
    view.navigateUp();
  }

  /**
   * Combines seven inputs in the order of the map parameters. Progress is the mean of scan
   * progress and timeline-fetch progress, so 0.6 and 0.2 give 0.4.
   */
  public static final Selector<ViewProps> viewPropsSelector = new MappingSelector7<Boolean, Double, List<FreeUpSpaceCategoriesView.CategoryItem>, Integer, List<Long>, FreeUpSpaceSelectors.DeletionReport, Boolean, ViewProps>(
      // Progress bar stays visible until the asset scan is done and the timeline has been fetched
      MappingSelector.map(FreeUpSpaceState.selector, (state) -> (!state.isAssetScanDone || (state.timeline == null))),
      MappingSelector.map(FreeUpSpaceState.selector, (state) -> ((state.assetScanProgress + state.timelineFetchProgress) / 2.0)),
      FreeUpSpaceSelectors.categoryItemsSelector,
      MappingSelector.map(FreeUpSpaceState.selector, (state) -> (state.category)),
      FreeUpSpaceSelectors.candidateSelector,
      FreeUpSpaceSelectors.deletionReportSelector,
      MappingSelector.map(FreeUpSpaceState.selector, (state) -> (state.noInternetConnection))
  ) {
    @Override
    public ViewProps map(
        Boolean progressBarVisible,
        Double progress,
        List<FreeUpSpaceCategoriesView.CategoryItem> categories,
        Integer category,
        List<Long> candidates,
        FreeUpSpaceSelectors.DeletionReport deletionReport,
        Boolean noInternetConnection
    ) {
      // The candidates list is accepted but not passed to ViewProps.
      return new ViewProps(progressBarVisible,
          progress,
          categories,
          category,
          deletionReport,
          noInternetConnection);
    }
  };

  /**
   * Immutable snapshot of everything the screen shows. The constructor derives the overlay and
   * deletion-outcome fields, so the binder only has to compare and push them.
   */
  public static final class ViewProps {
    public final boolean progressBarVisible;
    public final double progress;
    public final boolean overlayVisible;
    public final String overlayText;
    public final List<FreeUpSpaceCategoriesView.CategoryItem> categories;
    public final int category;
    public final boolean deletionOverlayVisible;
    public final double deletionProgressPercent;
    public final boolean errorOverlayVisible;
    public final String failedCountText;
    public final boolean successOverlayVisible;
    public final String sumDeletedText;
    public final int failedCount;
    public final long deletedSpace;
    public final boolean noInternetConnection;

    public ViewProps(
        boolean progressBarVisible,
        Double progress,
        List<FreeUpSpaceCategoriesView.CategoryItem> categories,
        int category,
        FreeUpSpaceSelectors.DeletionReport deletionReport,
        boolean noInternetConnection
    ) {
      this.progressBarVisible = progressBarVisible;
      // progress is a Double unboxed into a primitive here, so a null value throws
      // NullPointerException.
      this.progress = progress;
      // The main overlay covers the screen while scanning or when there are no category items. Its
      // text uses the "finding items" string while scanning and the no-items string otherwise.
      this.overlayVisible = progressBarVisible || categories.isEmpty();
      this.overlayText = progressBarVisible ? CaptureStrings.getString("FreeUpSpace_FindingItems") : CaptureStrings.getString("FreeUpSpace_NoItemsFoundPhone");
      this.categories = categories;
      this.category = category;
      this.failedCount = deletionReport.failedCount;
      this.deletedSpace = deletionReport.deletedSumSize;
      this.noInternetConnection = noInternetConnection;

      // Exactly one deletion state applies. In progress shows only the deletion overlay. Finished
      // shows the error overlay if any file failed and the success overlay otherwise. In every
      // other case all deletion overlays are hidden, with empty texts and zero progress.
      if (deletionReport.isActiveDeletionSessionInProgress()) {
        this.deletionOverlayVisible = true;
        // Progress is capped at 1.0, so a reported 1.2 shows as 1.0 while lower values pass
        // through unchanged.
        this.deletionProgressPercent = Math.min(1.0, deletionReport.progress);
        this.errorOverlayVisible = false;
        this.failedCountText = "";
        this.successOverlayVisible = false;
        this.sumDeletedText = "";
      } else if (deletionReport.isActiveDeletionSessionFinished()) {
        this.deletionOverlayVisible = false;
        this.deletionProgressPercent = 0.0;
        if (failedCount > 0) {
          this.errorOverlayVisible = true;
          // One failure uses the singular string; more failures use the multiple-photos string
          // formatted with the count, so 3 fills it with 3.
          this.failedCountText = failedCount == 1
              ? CaptureStrings.getString("FreeUpSpace_Error_SubTitleOnePhoto")
              : CaptureStrings.formatString("FreeUpSpace_Error_SubTitleMultiplePhotos", failedCount);
          this.successOverlayVisible = false;
          this.sumDeletedText = "";
        } else {
          this.errorOverlayVisible = false;
          this.failedCountText = "";
          this.successOverlayVisible = true;
          // The success text is the human-readable size of deletedSumSize.
          this.sumDeletedText = MiscUtil.createSizeStringFromBytes(deletedSpace);
        }
      } else {
        this.deletionOverlayVisible = false;
        this.deletionProgressPercent = 0.0;
        this.errorOverlayVisible = false;
        this.failedCountText = "";
        this.successOverlayVisible = false;
        this.sumDeletedText = "";
      }
    }
  }

  /**
   * Holds the props last applied to the view; it is null until the first update runs.
   */
  private ViewProps currProps;

  private final FreeUpSpaceCategoriesView view;
  private final FreeUpSpaceService freeUpSpaceService;
  private final Analytics analytics;

  private final StateStore stateStore;

  private final AppSettingsService appSettingsService;
}
