/*
 * Derives collection data from the state store through static selectors and pushes it to a
 * CollectionView: the files are sorted by creation time, grouped by year and indexed by id, and
 * the results are combined with select mode, selection, theme colour and read-only status.
 * selectDerivedState compares each new derived value with the previous one and returns a runnable
 * that applies the header, item list and selection count to the view. User input from presses,
 * long presses, drag selection, the overflow menu and the share action becomes SelectionState
 * actions dispatched with selection key 0. Those actions come back later as new props rather than
 * changing this object directly. The year headers and file ids are flattened into one positional
 * list, which the view reads by index. Most entry points return early or do nothing until the
 * first update runnable has stored both props.
 */
package capture.lib.views.collections;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.services.TimelineService;
import capture.lib.services.UndoService;
import capture.lib.state.CollectionState;
import capture.lib.state.SelectionState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.derived.SimpleSelectionSelector;
import capture.lib.util.AlbumUtils;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.MultipleSelectionHelper;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class CollectionBinder extends BaseUpdatingViewBinder
    implements CollectionItemBinderFactory {

  private final CollectionView view;
  private final TimelineService timelineService;
  private final ImageFetcher imageFetcher;
  private final PlatformDelegate platformDelegate;
  private final DialogDisplayer dialogDisplayer;
  private final StateStore stateStore;
  private final SnackbarBinder snackbarBinder;
  private final Analytics analytics;

  /**
   * Props applied by the last update runnable; both are null until the first run, and most methods
   * below treat null as not yet bound.
   */
  private ViewProps currViewProps;
  private BinderProps currBinderProps;
  /**
   * Raw set threaded through drag selection: it is handed to MultipleSelectionHelper and replaced
   * by whatever the helper returns.
   */
  private Set multipleSelectedIds;
  private MultipleSelectionHelper multipleSelectionHelper;
  /**
   * Sorted year keys from the last rebuild of the positional list.
   */
  private List years;
  /**
   * Flattened positions for the view, holding a non-positive entry for each year header and a
   * positive entry for each file id; null until the binder props are first applied.
   */
  private List yearOrIdList;

  /**
   * Sorts the list it receives in place by ascending creationTime and returns that same list
   * instance.
   */
  public static final Selector<List<FileObject>>
      sortedFilesSelector = new MappingSelector<List<FileObject>, List<FileObject>>(
      CollectionState.photosSelector) {
    public List<FileObject> map(List<FileObject> list) {
      Collections.sort(list, Comparator.comparingDouble(fileObject -> fileObject.creationTime));
      return list;
    }
  };

  /**
   * Groups files by TimeUtil.getYear of their creation time, so files from years 2019, 2020 and
   * 2019 become {2019: [first, third], 2020: [second]}, each list keeping first-seen order.
   */
  public static final Selector<SparseArray<List<FileObject>>> filesByYearSelector =
      MappingSelector.map(sortedFilesSelector, list -> {
        SparseArray<List<FileObject>> filesByYear = new SparseArray<>();
        for (FileObject fileObject : list) {
          final int fileYear = TimeUtil.getYear(fileObject.creationTime);
          if (filesByYear.containsKey(fileYear)) {
            filesByYear.get(fileYear).add(fileObject);
          } else {
            List<FileObject> files = new ArrayList<>();
            files.add(fileObject);
            filesByYear.put(fileYear, files);
          }
        }
        // Each year's list is sorted again by creationTime, so order within a year is ascending
        // whatever the input order was.
        for (final List<FileObject> objects : filesByYear.valueList()) {
          Collections.sort(objects, Comparator.comparingDouble(photo -> photo.creationTime));
        }
        return filesByYear;
      });

  public static final Selector<SparseArray<FileObject>> filesByIdSelector =
      MappingSelector.map(CollectionState.photosSelector, photos -> {
        SparseArray.Builder<FileObject> builder = SparseArray.builder();
        for (final FileObject photo : photos) {
          builder.put(photo.id, photo);
        }
        return builder.build();
      });

  /**
   * Selection key 0 must match the key used by every SelectionAction dispatched here and by the
   * MultipleSelectionHelper, otherwise selections would not show up in these props.
   */
  private static final Selector<SimpleSelectionSelector.Selection> selectionSelector =
      SimpleSelectionSelector.selectionSelector(0, CollectionState.photosSelector);

  /**
   * Combines per-item props, select mode, selection, theme colour and the read-only flag into one
   * ViewProps whenever any input selector yields a new value.
   */
  private static final Selector<ViewProps>
      viewPropsSelector =
      new MappingSelector5<List<CollectionItemBinder.ViewProps>, Boolean, SimpleSelectionSelector.Selection, Integer,
          Boolean, ViewProps>(
          ValueRetainingListSelector.retainValues(CollectionItemBinder.viewPropsSelector),
          CollectionState.selectModeSelector,
          selectionSelector,
          CollectionState.themeColorSelector,
          SettingsState.isReadOnlyUserSelector) {

        public ViewProps map(List<CollectionItemBinder.ViewProps> itemViewProps, Boolean selectMode,
                             SimpleSelectionSelector.Selection selection, Integer themeColor, Boolean
                                 isReadOnlyUser) {
          return new ViewProps(itemViewProps, selectMode, selection, themeColor, isReadOnlyUser);
        }
      };

  /**
   * The header wraps the subtitle in the emoji on both sides, so emoji "X" and subtitle "Trip"
   * give "X Trip X"; a null input is concatenated as the text "null".
   */
  private static final Selector<BinderProps> binderPropsSelector =
      new MappingSelector4<SparseArray<FileObject>, SparseArray<List<FileObject>>,
          String, String, BinderProps>(filesByIdSelector, filesByYearSelector,
          CollectionState.subtitleSelector, CollectionState.emojiSelector) {

        public BinderProps map(SparseArray<FileObject> filesById,
                               SparseArray<List<FileObject>> filesByYear, String subtitle, String emoji) {
          return new BinderProps(filesById, filesByYear, emoji + " " + subtitle + " " + emoji);
        }
      };

  private final DateFormat yearTitleFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

  public CollectionBinder(CollectionView view, TimelineService timelineService,
                          ImageFetcher imageFetcher, PlatformDelegate platformDelegate,
                          DialogDisplayer dialogDisplayer, StateStore stateStore,
                          SnackbarBinder snackbarBinder, Analytics analytics,
                          UpdateCoordinator updateCoordinator) {
    super(updateCoordinator);
    this.view = view;
    this.timelineService = timelineService;
    this.imageFetcher = imageFetcher;
    this.platformDelegate = platformDelegate;
    this.dialogDisplayer = dialogDisplayer;
    this.stateStore = stateStore;
    this.snackbarBinder = snackbarBinder;
    this.analytics = analytics;

    // Pins year formatting to UTC so the year shown does not depend on the device's time zone.
    yearTitleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    multipleSelectedIds = new HashSet();
    // Uses the same selection key 0 as the selectors and dispatches in this class.
    multipleSelectionHelper = new MultipleSelectionHelper(stateStore, 0);
  }

  /**
   * Runs in two phases: selection happens now and the returned runnable applies the changes later.
   * initialBind is captured here, before the runnable sets currBinderProps. Work is scheduled only
   * on the first pass for this binder or when either props object is a different instance from the
   * previous selection; otherwise the shared no-op is returned.
   */
  @Override public Runnable selectDerivedState(SelectorContext context) {
    ViewProps newViewProps = context.select(viewPropsSelector);
    BinderProps newBinderProps = context.select(binderPropsSelector);
    boolean initialBind = currBinderProps == null;
    if (context.selectPrev(this) == null || newViewProps != context.selectPrev(
        viewPropsSelector) || newBinderProps != context.selectPrev(binderPropsSelector)) {
      return () -> {
        // The header is pushed on the first bind and afterwards only when its text actually
        // differs, even if other binder props changed.
        if (initialBind || !currBinderProps.header.equals(newBinderProps.header)) {
          view.setHeader(newBinderProps.header);
        }
        // BinderProps does not override equals, so this is an identity check: any new instance
        // rebuilds the positional list and refreshes the items before the view props are applied.
        if (initialBind || !currBinderProps.equals(newBinderProps)) {
          currBinderProps = newBinderProps;
          updateBinderPropsDerivedData();
          view.updateItems();
        }
        // Reference check only; performViewUpdate then compares field by field to decide what to
        // push.
        if (currViewProps != newViewProps) {
          performViewUpdate(newViewProps);
        }
      };
    } else {
      return UpdateCoordinator.noop;
    }
  }

  /**
   * On the first binding every field is pushed; after that each field is pushed only when it
   * differs from the stored props. Item refreshes are batched into a single updateItems call at
   * the end. The count label is set only when select mode is on and either the mode or the
   * selection changed, and it is cleared to "" whenever select mode is off.
   */
  private void performViewUpdate(ViewProps newViewProps) {
    boolean initialBinding = currViewProps == null;
    boolean needsUpdate = false;
    boolean shouldSetSelectedCount = false;

    if (initialBinding || !Objects.equal(currViewProps.selectMode, newViewProps.selectMode)) {
      shouldSetSelectedCount = newViewProps.selectMode;
      view.setSelectMode(newViewProps.selectMode);
    }

    if (initialBinding || !Objects.equal(currViewProps.themeColor, newViewProps.themeColor)) {
      needsUpdate = true;
      view.setThemeColor(newViewProps.themeColor);
    }

    if (initialBinding || !Objects.equal(currViewProps.itemViewProps,
        newViewProps.itemViewProps)) {
      needsUpdate = true;
      view.setItems(newViewProps.itemViewProps);
    }

    if (initialBinding || !Objects.equal(currViewProps.selection, newViewProps.selection)) {
      shouldSetSelectedCount = newViewProps.selectMode;
      needsUpdate = true;
    }

    // Stored before updateItems so that anything the refresh reads through isSelected or
    // isInSelectionMode sees the new props.
    currViewProps = newViewProps;

    if (needsUpdate) {
      view.updateItems();
    }

    if (shouldSetSelectedCount) {
      // The selected count is passed with a one-item key and a many-items key, so for example 1
      // selected and 4 selected use different strings.
      String countString = CaptureStrings.getMaybePlural(newViewProps.selection.ids.size(),
          "Generic_One_Item_Selected", "Generic_Items_Selected");
      view.onSelectionCountChanged(countString);
    } else if (!newViewProps.selectMode) {
      view.onSelectionCountChanged("");
    }
  }

  /**
   * Does nothing until both props are bound. The first numbers on the three menu items (1, 2, 3)
   * are the choices OverflowMenuHandler switches on. For read-only users the add-to-album item
   * gets flag 2 instead of 0.
   */
  public void overflowWasPressed() {
    if (currBinderProps == null || currViewProps == null) {
      return;
    }

    DialogDisplayer.MenuItem saveItem =
        new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_SaveToPhone"), 1, 2,
            "album_details_overflow_save_selection");
    int flag = currViewProps.isReadOnlyUser ? 2 : 0;
    DialogDisplayer.MenuItem addToAlbumItem =
        new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_AddToAlbum"), 2, 3,
            "album_details_overflow_add_to_album", flag);

    // Decided by count alone: with 5 files and 5 selected the item reads Deselect All, and with 4
    // selected it reads Select All.
    String selectAllTitle = currViewProps.selection.ids.size() == currBinderProps.filesById.size() ?
        "Generic_DeselectAll" :
        "Generic_SelectAll";

    DialogDisplayer.MenuItem selectAllItem =
        new DialogDisplayer.MenuItem(
            CaptureStrings.getString(selectAllTitle),
            3, 14, "album_details_overflow_select_all");

    dialogDisplayer
        .showMenu(DialogDisplayer.NO_MENU_HEADER, new OverflowMenuHandler(), saveItem,
            addToAlbumItem, selectAllItem);
  }

  @Override public CollectionItemBinder createItemBinder(CollectionItemView view) {
    return new CollectionItemBinder(view, this, imageFetcher);
  }

  /**
   * The space check totals the size of the selected files.
   * Negative or zero sizes count as 0.
   */
  private void saveSelectionToDevice() {
    // Reads currViewProps without a null check, so it relies on being reached only from the
    // overflow menu, which opens only once both props are bound. Ids that are missing from
    // filesById add nothing to the size total, but the download still requests every selected id.
    if (currViewProps.selection.ids.size() > 0) {
      final List<FileObject> photos = new ArrayList<>();
      for (long id : currViewProps.selection.ids.asList()) {
        FileObject selectedPhoto = currBinderProps.filesById.get(id);
        if (selectedPhoto != null) {
          photos.add(selectedPhoto);
        }
      }
      final long freeSpace = platformDelegate.
          getFreeSpace(platformDelegate.getDownloadFilesystemPath());
      // Example: sizes of 4 MB, -1 and 2 MB total 6 MB; with 5 MB free the not-enough-space dialog
      // appears and nothing is downloaded.
      long totalSize = 0;
      for (FileObject photo : photos) {
        totalSize += photo.getSize() > 0 ? photo.getSize() : 0;
      }

      if (totalSize > freeSpace) {
        String header =
            CaptureStrings.getString("Photos_DownloadError_NotEnoughSpaceHeaderPhone");
        String message =
            CaptureStrings.formatString("Photos_DownloadError_NotEnoughSpaceMessagePhone",
                MiscUtil.createSizeStringFromBytes(totalSize),
                MiscUtil.createSizeStringFromBytes(freeSpace));
        dialogDisplayer.showDialog(header, message, DialogDisplayer.Button.Ok, null, null, null);
      } else {
        AsyncResult<Integer> result =
            timelineService.downloadFiles(Lists.newArrayList(currViewProps.selection.ids));
        // Select mode ends whether or not the download failed; a failure is only logged.
        result.setCallback((result1, throwable) -> {
          if (throwable != null) {
            Logger.exception(throwable, "Error during save of collection selection to device!");
          }
          finishSelectMode();
        });
      }
    }
  }

  /**
   * Returns true when it dispatched Cancel or when nothing is bound yet, and false when bound but
   * not in select mode.
   */
  private boolean finishSelectMode() {
    if (currViewProps != null && currBinderProps != null) {
      if (currViewProps.selectMode) {
        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(0));
        return true;
      }
      return false;
    }
    return true;
  }

  boolean isSelected(long id) {
    return currViewProps != null && currViewProps.selection.ids.contains(id);
  }

  boolean isInSelectionMode() {
    return currViewProps != null && currViewProps.selectMode;
  }

  public void closeButtonWasPressed() {
    finishSelectMode();
  }

  /**
   * Forwards the added files to AlbumUtils with selection key 0 and the collection source.
   */
  private void onAlbumSelectedResult(UndoService.AddFilesSet addFilesSet, int alreadyExistingCount) {
    AlbumUtils.onAlbumSelectedResult(addFilesSet, alreadyExistingCount, 0, stateStore,
        analytics, snackbarBinder, AlbumUtils.Source.COLLECTION, false);
  }

  /**
   * On failure, select mode ends, a backend failure event is recorded and the error is logged. On
   * success, the added files are reported only when present, and select mode ends as well.
   */
  private void onAddToAlbumResult(ShareDialogBinder.ShareDialogResult shareDialogResult,
                                  Throwable throwable) {
    if (throwable != null) {
      finishSelectMode();
      analytics.backend().albumAddToAlbumFail();
      Logger.exception(throwable, "Failed to add to album from album");
      return;
    }

    if (shareDialogResult.filesAddedToAlbum != null) {
      onAlbumSelectedResult(shareDialogResult.filesAddedToAlbum,
          shareDialogResult.alreadyInAlbumCount);
    }

    finishSelectMode();
  }

  /**
   * The pending result is handed to the view, which shows the album list with the selected ids and
   * is expected to complete the result; onAddToAlbumResult runs once it does.
   */
  private void addSelectionToAlbum() {
    if (currViewProps.selection.ids.size() > 0) {
      AsyncResult<ShareDialogBinder.ShareDialogResult> shareDialogResult = new AsyncResult();
      view.showAlbumListDialog(currViewProps.selection.ids.asList(), shareDialogResult);
      shareDialogResult.setCallback(this::onAddToAlbumResult);
    }
  }

  /**
   * Compares counts only: 10 files with 10 selected ids counts as all selected.
   */
  private boolean areAllItemsSelected() {
    return currBinderProps != null && currViewProps != null
        && currBinderProps.filesById.size() == currViewProps.selection.ids.size();
  }

  /**
   * Dispatches every file id at once using key 0; nothing happens before the binder props are
   * bound.
   */
  private void selectAll() {
    if (currBinderProps != null) {
      stateStore.dispatch(
          new SelectionState.SelectionAction.Add(0, currBinderProps.filesById.longKeys()));
    }
  }

  private void selectNone() {
    if (currBinderProps != null) {
      stateStore.dispatch(
          new SelectionState.SelectionAction.Remove(0, currBinderProps.filesById.longKeys()));
    }
  }

  /**
   * Backs the overflow menu's select-all item, whose title uses the same count comparison to show
   * Select All or Deselect All.
   */
  private void toggleSelectAll() {
    if (areAllItemsSelected()) {
      selectNone();
    } else {
      selectAll();
    }
  }

  /**
   * Ignored outside select mode; inside it, flips one id by dispatching Remove or Add.
   */
  void toggleSelection(long id) {
    if (currViewProps != null && currViewProps.selectMode) {
      if (isSelected(id)) {
        stateStore.dispatch(new SelectionState.SelectionAction.Remove(0, id));
      } else {
        stateStore.dispatch(new SelectionState.SelectionAction.Add(0, id));
      }
    }
  }

  private void shareSelection() {
    if (currViewProps.selection.ids.size() > 0) {
      analytics.backend().collectionShareStart();
      // The view receives an immutable copy of the ids, not the selection object itself.
      view.shareSelection(ImmutableSet.copyOf(currViewProps.selection.ids));
    }
  }

  /**
   * Shares every file id in the collection, regardless of the current selection.
   */
  private void shareAll() {
    if (currBinderProps == null) {
      return;
    }
    view.shareSelection(ImmutableSet.copyOf(Arrays.stream(currBinderProps.filesById.longKeys())
        .iterator()));
  }

  /**
   * In select mode with nothing selected, this only records the tap; outside select mode the whole
   * collection is shared.
   */
  public void sharePressed() {
    analytics.collectionGridShareTap();
    if (currViewProps != null && currViewProps.selectMode) {
      if (currViewProps.selection.ids.size() > 0) {
        shareSelection();
      }
    } else {
      shareAll();
    }
  }

  /**
   * Returns false and does nothing if unbound or already in select mode. Otherwise Activate is
   * dispatched before Add so the initial ids join a selection that is already active. An empty
   * list enters select mode with nothing selected.
   */
  boolean enterSelectMode(List<Long> ids) {
    if (currViewProps != null && !currViewProps.selectMode) {
      stateStore.dispatch(new SelectionState.SelectionAction.Activate(0));
      view.startMultiSelection();

      if (!ids.isEmpty()) {
        stateStore.dispatch(new SelectionState.SelectionAction.Add(0, Longs.toArray(ids)));
      }
      return true;
    }
    return false;
  }

  /**
   * Long press has three outcomes: on an already selected item in select mode it opens the
   * slideshow; on an unselected item in select mode it selects the item and starts drag selection;
   * outside select mode it enters select mode with just that item.
   */
  void onItemLongPressed(long id) {
    if (isInSelectionMode()) {
      if (isSelected(id)) {
        view.openSlideshowAtId(id);
        analytics.backend().collectionSelectionPreview();
        analytics.collectionGridFullScreenOpened();
      } else {
        toggleSelection(id);
        view.startMultiSelection();
        analytics.backend().collectionGridDragMultiSelectionStart();
      }
    } else {
      enterSelectMode(Collections.singletonList(id));
    }
  }

  /**
   * In select mode a tap toggles the item and ends any drag selection; otherwise it opens the
   * slideshow at that item.
   */
  void onItemPressed(long id) {
    if (isInSelectionMode()) {
      toggleSelection(id);
      view.endMultiSelection();
    } else {
      view.openSlideshowAtId(id);
      analytics.backend().collectionSelectionPreview();
      analytics.collectionGridFullScreenOpened();
    }
  }

  /**
   * False while unbound or for read-only users, and false in select mode with nothing selected;
   * true outside select mode, where sharing covers everything.
   */
  public boolean isShareSelectionClickable() {
    return (currViewProps != null) &&
        (!currViewProps.selectMode || currViewProps.selection.ids.size() > 0) &&
        !currViewProps.isReadOnlyUser;
  }

  public int selectedFileCount() {
    return (currViewProps == null) ? 0 : currViewProps.selection.ids.size();
  }

  /**
   * Positions are inclusive and may be given in either order, and header entries are skipped. For
   * the list [-2019, 11, 12, -2020, 13], positions 3 and 1 give [11, 12]. pos2 must be below
   * sectionedItemCount(), otherwise the list lookup throws. A negative lower bound returns an
   * empty list.
   */
  public List<Long> fileIdsBetween(int pos1, int pos2) {
    if (pos1 > pos2) {
      int temp = pos2;
      pos2 = pos1;
      pos1 = temp;
    }
    List<Long> fileIds = new ArrayList<>();
    if (pos1 >= 0 && currViewProps != null) {
      for (int i = pos1; i <= pos2; ++i) {
        long id = (long) yearOrIdList.get(i);
        // Entries of zero or less are headers, so a file id of 0 or below would be skipped too.
        if (id > 0) {
          fileIds.add(id);
        }
      }
    }
    return fileIds;
  }

  /**
   * Ignored until bound; the helper receives the previous set and returns the one to keep for the
   * next drag callback.
   */
  public void selectedOnMultipleSelection(long[] selectedItems) {
    if (currViewProps != null) {
      multipleSelectedIds =
          multipleSelectionHelper.selectedOnMultipleSelection(selectedItems, multipleSelectedIds);
    }
  }

  /**
   * Resets the drag-selection set after a drag finishes so the next drag starts empty.
   */
  public void clearOnMultipleSelectionEnded() {
    multipleSelectedIds.clear();
    analytics.backend().collectionGridDragMultiSelectionFinish();
  }

  public int sectionedItemCount() {
    // Includes header entries, so 2 years with 3 files in total give 5.
    int count = (yearOrIdList != null) ? yearOrIdList.size() : 0;
    return count;
  }

  public boolean isHeaderPosition(int pos) {
    if (currBinderProps == null) {
      return false;
    }
    // Any non-positive entry is a year header, since headers are stored negated.
    long id = getItemId(pos);
    return id <= 0;
  }

  public long getItemId(int pos) {
    // Returns the raw entry, so a header position yields its negated year, such as -2020; before
    // binding it returns 0.
    return (currBinderProps != null) ? (long) yearOrIdList.get(pos) : 0;
  }

  /**
   * Rebuilds the positional list from filesByYear. Example: {2020: [13], 2019: [11, 12]} becomes
   * [-2019, 11, 12, -2020, 13].
   */
  private void updateBinderPropsDerivedData() {
    if (currBinderProps != null) {
      List<Long> yearsList = Longs.asList(currBinderProps.filesByYear.longKeys());
      yearOrIdList = new ArrayList<>();
      // Years are sorted ascending so the sections run from oldest to newest.
      Collections.sort(yearsList);
      years = yearsList;

      // Each year header is stored as the negated year, followed by the ids of its files.
      for (long year : yearsList) {
        yearOrIdList.add(-year);

        for (FileObject obj : currBinderProps.filesByYear.get(year)) {
          yearOrIdList.add(obj.id);
        }
      }
    }
  }

  /**
   * Other choice numbers fall through the switch and are ignored.
   */
  private class OverflowMenuHandler implements DialogDisplayer.MenuItem.Handler {
    @Override public void onChoice(int itemId) {
      switch (itemId) {
        case 1:
          CollectionBinder.this.saveSelectionToDevice();
          break;
        case 2:
          analytics.collectionGridAddToAlbum();
          CollectionBinder.this.addSelectionToAlbum();
          break;
        case 3:
          CollectionBinder.this.toggleSelectAll();
          break;
      }
    }
  }

  /**
   * Does not override equals, so two instances are only equal when they are the same object.
   */
  private static final class BinderProps {
    private final SparseArray<FileObject> filesById;
    private final SparseArray<List<FileObject>> filesByYear;
    private final String header;

    private BinderProps(
        SparseArray<FileObject> filesById,
        SparseArray<List<FileObject>> filesByYear,
        String header) {
      this.filesById = filesById;
      this.filesByYear = filesByYear;
      this.header = header;
    }
  }

  /**
   * equals and hashCode leave out isReadOnlyUser, so two props that differ only in that flag
   * compare equal.
   */
  private static final class ViewProps {

    private final List<CollectionItemBinder.ViewProps> itemViewProps;
    private final boolean selectMode;
    private final SimpleSelectionSelector.Selection selection;
    private final int themeColor;
    private final boolean isReadOnlyUser;

    private ViewProps(
        List<CollectionItemBinder.ViewProps> itemViewProps,
        boolean selectMode,
        SimpleSelectionSelector.Selection selection,
        int themeColor,
        boolean isReadOnlyUser) {
      this.itemViewProps = itemViewProps;
      this.selectMode = selectMode;
      this.selection = selection;
      this.themeColor = themeColor;
      this.isReadOnlyUser = isReadOnlyUser;
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ViewProps viewProps = (ViewProps) o;
      return selectMode == viewProps.selectMode &&
          themeColor == viewProps.themeColor &&
          Objects.equal(itemViewProps, viewProps.itemViewProps) &&
          Objects.equal(selection, viewProps.selection);
    }

    @Override public int hashCode() {
      return Objects.hashCode(itemViewProps, selectMode, selection, themeColor);
    }
  }
}
