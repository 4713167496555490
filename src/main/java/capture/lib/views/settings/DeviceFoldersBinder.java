/*
 * Builds the device-folder settings list from sync and timeline state, and handles toggling a
 * folder's sync. Static selectors derive the camera folders, the non-camera folders minus paths in
 * mustBeCollapsedFolders, a cover file per folder and the file ids per folder. They then combine
 * these into ViewProps. selectDerivedState returns a runnable that pushes changed rows to the view
 * and stores currProps. onFolderItemClicked later reads currProps to find the files of a folder
 * being turned off. Turning off a folder that has timeline files offers to delete them with an
 * undo snackbar, and every toggle is reported to analytics.
 */
package capture.lib.views.settings;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.UndoService;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.sync.SyncService;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceFoldersBinder extends BaseUpdatingViewBinder implements DeviceFolderItemBinder.Delegate {

  // Maps each device folder id to the id of the first file found in it
  private static final Selector folderCoverFileIdSelector = new MappingSelector<FileGrouping.Grouping, ImmutableMap<Long, Long>>(TimelineState.allLogicalFilesSelector) {
    @Override
    public ImmutableMap<Long, Long> map(FileGrouping.Grouping given) {
      // Only the first file id seen for a folder is kept, because containsKey skips later files,
      // so the cover follows the iteration order of the grouping.
      Map<Long, Long> foldersAdded = new HashMap<>();
      for (FileObject file : given) {
        // Files with deviceFolderId 0 are skipped, so key 0 never appears in the result.
        if (file.deviceFolderId == 0) {
          continue;
        }
        if (!foldersAdded.containsKey(file.deviceFolderId)) {
          foldersAdded.put(file.deviceFolderId, file.id);
        }
      }
      return ImmutableMap.copyOf(foldersAdded);
    }
  };

  /**
   * Reads all device folders directly rather than collapsedFoldersSelector, so camera folders are
   * never dropped by the mustBeCollapsedFolders patterns.
   */
  private static final Selector relevantCameraDeviceFoldersSelector = new MappingSelector<SparseArray<DeviceFolderObject>, SparseArray<DeviceFolderObject>>(SyncState.allDeviceFoldersSelector) {
    @Override
    public SparseArray<DeviceFolderObject> map(SparseArray<DeviceFolderObject> given) {
      SparseArray<DeviceFolderObject> result = new SparseArray<>();
      for (DeviceFolderObject folder : given.values()) {
        if (folder.isCameraFolder) {
          result.put(folder.id, folder);
        }
      }
      return result.freeze();
    }
  };

  /**
   * Patterns are matched with contains anywhere in localPath, so "DCIM/IMG_" also hides a path
   * such as "/storage/DCIM/IMG_001".
   */
  private static final String[] mustBeCollapsedFolders = {
      "DCIM/XPERIA/PREDICTIVE_CAPTURE",
      "DCIM/XPERIA/TIMESHIFT",
      "DCIM/IMG_"};


  // All device folders except the ones whose path contains one of mustBeCollapsedFolders
  private static final Selector collapsedFoldersSelector = new MappingSelector<SparseArray<DeviceFolderObject>, SparseArray<DeviceFolderObject>>(SyncState.allDeviceFoldersSelector) {

    // Returns true at the first pattern found as a substring; a folder matching several patterns
    // is still excluded once.
    private boolean folderMustBeCollapsed(DeviceFolderObject folder) {
      for (String folderName : mustBeCollapsedFolders) {
        if (folder.localPath.contains(folderName)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public SparseArray<DeviceFolderObject> map(SparseArray<DeviceFolderObject> given) {
      SparseArray<DeviceFolderObject> result = new SparseArray<>();
      for (DeviceFolderObject folder : given.values()) {
        if (folderMustBeCollapsed(folder)) {
          continue;
        }
        result.put(folder.id, folder);
      }
      return result.freeze();
    }

  };

  /**
   * Built on collapsedFoldersSelector, so these are the folders that are neither hidden by a
   * pattern nor camera folders: the rows a user may toggle.
   */
  private static final Selector nonCameraDeviceFoldersSelector = new MappingSelector<SparseArray<DeviceFolderObject>, SparseArray<DeviceFolderObject>>(collapsedFoldersSelector) {
    @Override
    public SparseArray<DeviceFolderObject> map(SparseArray<DeviceFolderObject> given) {
      SparseArray<DeviceFolderObject> result = new SparseArray<>();
      for (DeviceFolderObject folder : given.values()) {
        if (!folder.isCameraFolder) {
          result.put(folder.id, folder);
        }
      }
      return result.freeze();
    }
  };

  /**
   * Counts folders whose shouldBeSynced is false; an empty array gives 0.
   */
  public static Integer countUnsynced(SparseArray<DeviceFolderObject> folders) {
    int unsyncedCount = 0;
    for (DeviceFolderObject folder : folders.values()) {
      if (!folder.shouldBeSynced) {
        ++unsyncedCount;
      }
    }

    return unsyncedCount;
  }

  /**
   * Example: three toggleable folders, one with shouldBeSynced false, gives 1; camera and hidden
   * folders never add to it.
   */
  public static final Selector<Integer> deviceFoldersUncheckedCountSelector = MappingSelector.map(nonCameraDeviceFoldersSelector, DeviceFoldersBinder::countUnsynced);

  /**
   * Groups logical files by folder and feeds the per-row media counts; files with folder id 0 are
   * left out as above.
   */
  private static final Selector fileIdsInFoldersSelector = new MappingSelector<FileGrouping.Grouping, ImmutableMultimap<Long/* folder id */, Long/* file id*/>>(TimelineState.allLogicalFilesSelector) {
    @Override
    public ImmutableMultimap<Long, Long> map(FileGrouping.Grouping given) {
      ImmutableMultimap.Builder<Long, Long> files = ImmutableMultimap.builder();
      for (FileObject file : given) {
        if (file.deviceFolderId == 0) continue;
        files.put(file.deviceFolderId, file.id);
      }
      return files.build();
    }
  };

  private static final Selector deviceFolderItemsSelector = new MappingSelector4<SparseArray<DeviceFolderObject>, SparseArray<DeviceFolderObject>, ImmutableMap<Long, Long>, ImmutableMultimap<Long, Long>, ImmutableList<DeviceFolderItem>>(
      relevantCameraDeviceFoldersSelector, nonCameraDeviceFoldersSelector, folderCoverFileIdSelector, fileIdsInFoldersSelector) {

    @Override
    public ImmutableList<DeviceFolderItem> map(SparseArray<DeviceFolderObject> cameraFolders, SparseArray<DeviceFolderObject> nonCameraFolders, ImmutableMap<Long, Long> folderCoverFileId, ImmutableMultimap<Long, Long> fileIdsInFolder) {
      List<DeviceFolderItem> items = new ArrayList<>();
      // Used as the cover file id for a folder that has no files in folderCoverFileId.
      long defaultId = 0;

      // Camera folders are inserted at the front and cannot be disabled
      for (DeviceFolderObject cameraFolder : cameraFolders.values()) {
        // A Guava multimap returns an empty collection for an absent key, so a folder without
        // files gets count 0 instead of failing.
        int mediaCount = fileIdsInFolder.get(cameraFolder.id).size();

        DeviceFolderItem cameraItem = new DeviceFolderItem(CaptureStrings.getString("Generic_Camera"), cameraFolder.localPath, mediaCount, cameraFolder.shouldBeSynced, false, folderCoverFileId.getOrDefault(cameraFolder.id, defaultId), cameraFolder.id);
        // Each camera folder goes to index 0, so several camera folders appear in reverse
        // iteration order, all ahead of the appended non-camera rows.
        items.add(0, cameraItem);
      }

      // Non camera folders are appended, named after the last path segment
      for (DeviceFolderObject folder : nonCameraFolders.values()) {
        // lastIndexOf gives -1 when there is no slash, so +1 yields 0 and the whole path is used;
        // "DCIM/Screenshots" gives "Screenshots", and a trailing slash gives an empty name.
        String folderName = folder.localPath.substring(folder.localPath.lastIndexOf("/") + 1);
        int numFiles = fileIdsInFolder.get(folder.id).size();
        items.add(new DeviceFolderItem(folderName, folder.localPath, numFiles, folder.shouldBeSynced, true, folderCoverFileId.getOrDefault(folder.id, defaultId), folder.id));
      }

      return ImmutableList.copyOf(items);

    }
  };

  /**
   * Same grouping but over timeline files; this map supplies the ids offered for deletion, while
   * row counts come from the logical-files map, so the two numbers can differ.
   */
  private static final Selector timelineFileIdsInFoldersSelector = new MappingSelector<FileGrouping.Grouping, ImmutableMultimap<Long/* folder id */, Long/* file id*/>>(TimelineState.allTimelineFilesSelector) {
    @Override
    public ImmutableMultimap<Long, Long> map(FileGrouping.Grouping given) {
      ImmutableMultimap.Builder<Long, Long> files = ImmutableMultimap.builder();
      for (FileObject file : given) {
        if (file.deviceFolderId == 0) continue;
        files.put(file.deviceFolderId, file.id);
      }
      return files.build();
    }
  };

  private static final Selector viewPropsSelector = new MappingSelector2<ImmutableList<DeviceFolderItem>, ImmutableMultimap<Long, Long>, ViewProps>(deviceFolderItemsSelector, timelineFileIdsInFoldersSelector) {
    @Override
    public ViewProps map(ImmutableList<DeviceFolderItem> items, ImmutableMultimap<Long, Long> fileIdsInFolder) {
      return new ViewProps(items, fileIdsInFolder);
    }
  };

  private final DeviceFoldersView view;
  private SyncService syncService;
  private UndoService undoService;
  private DialogDisplayer dialogDisplayer;
  private ImageFetcher imageFetcher;
  private SnackbarBinder snackbarBinder;
  private Analytics analytics;

  /**
   * Props last applied to the view, null until the first update runnable runs; onFolderItemClicked
   * dereferences it.
   */
  private ViewProps currProps;

  public DeviceFoldersBinder(DeviceFoldersView view, UpdateCoordinator updateCoordinator, SyncService syncService, UndoService undoService, DialogDisplayer dialogDisplayer, ImageFetcher imageFetcher, SnackbarBinder snackbarBinder, Analytics analytics) {
    super(updateCoordinator);
    this.view = view;
    this.syncService = syncService;
    this.undoService = undoService;
    this.dialogDisplayer = dialogDisplayer;
    this.imageFetcher = imageFetcher;
    this.snackbarBinder = snackbarBinder;
    this.analytics = analytics;
  }

  private static class ViewProps {

    final ImmutableList<DeviceFolderItem> folders;
    final ImmutableMultimap<Long, Long> fileIdsInFolder;

    private ViewProps(ImmutableList<DeviceFolderItem> folders, ImmutableMultimap<Long, Long> fileIdsInFolder) {
      this.folders = folders;
      this.fileIdsInFolder = fileIdsInFolder;
    }
  }

  @Override
  public Runnable selectDerivedState(SelectorContext ctx) {
    final ViewProps props = (ViewProps) ctx.select(viewPropsSelector);

    // Schedules an update on the first pass for this binder or when the props object differs by
    // reference from the previous selection; otherwise it returns the shared noop.
    if (ctx.selectPrev(this) == null || props != ctx.selectPrev(viewPropsSelector)) {
      return () -> {
        // The item lists are compared by value, so a new props object with equal rows only
        // replaces currProps and does not reset the view.
        if (currProps == null || !Objects.equal(props.folders, currProps.folders)) {
          view.setItems(props.folders);
        }
        currProps = props;
      };
    }

    return UpdateCoordinator.noop;
  }

  @Override
  public boolean onFolderItemClicked(DeviceFolderItem item) {
    // Camera rows only show an explanatory dialog; returning false signals the click was refused
    // and sync is left unchanged.
    if (!item.canBeDisabled) {
      dialogDisplayer.showDialog(CaptureStrings.getString("Settings_DeviceFolders_DisableCameraFolder_Title"), CaptureStrings.getString("Settings_DeviceFolders_DisableCameraFolder_Message"), DialogDisplayer.Button.Ok, CaptureStrings.getString("Settings_DeviceFolders_DisableCameraFolder_Confirm"), null, null);
      return false;
    }

    // Sets sync to the opposite of item.checked, so from here on item.checked still means the
    // state before the click; a failure is only logged.
    syncService.setDeviceFolderShouldBeSynced(item.getId(), !item.checked).logException("Failed to toggle folder sync");

    long folderId = item.getId();
    // A snapshot taken now, so confirming later deletes these ids even if state changes while the
    // dialog is open.
    ImmutableList<Long> fileIdsInFolder = ImmutableList.copyOf(currProps.fileIdsInFolder.get(folderId));

    // Offers deletion only when a previously enabled folder is turned off and has timeline files;
    // every other path reports NA.
    if (item.checked && fileIdsInFolder.size() > 0) {
      Runnable onConfirm = () -> {
        sendToggleAnalytics(item.name, item.checked, DidDelete.CONFIRM);
        deleteSelected(fileIdsInFolder);
      };
      Runnable onAbort = () -> sendToggleAnalytics(item.name, item.checked, DidDelete.ABORT);
      dialogDisplayer.showDialog(null, CaptureStrings.formatString("Settings_DeviceFolders_DeleteFolder", fileIdsInFolder.size()), DialogDisplayer.Button.OkCancel, CaptureStrings.getString("Settings_DeviceFolders_DeleteFolder_Confirm"), CaptureStrings.getString("Settings_DeviceFolders_DeleteFolder_Abort"), onConfirm, onAbort);
    }
    else {
      sendToggleAnalytics(item.name, item.checked, DidDelete.NA);
    }

    return true;
  }

  enum DidDelete {
    CONFIRM, ABORT, NA
  }

  /**
   * enabled is the state before the click, so the backend event receives !enabled, the new state.
   */
  void sendToggleAnalytics(String name, boolean enabled, DidDelete didDelete) {
    if (name == null) {
      Logger.warning("name is null in sendToggleAnalytics");
      return;
    }

    name = MiscUtil.safeString(name);

    // The first mapping the name starts with wins
    String[] mappings = {
        "messenger", "facebook", "snapchat", "whatsapp", "viber", "telegram", "line", "screenshots", "screen_recordings", "download", "discord", "reddit", "slack", "instagram", "tiktok", "videocapture"};
    // Default bucket when no mapping prefix matches; the break keeps the first match in array
    // order, e.g. "whatsapp images" gives "whatsapp".
    String folder = "other";
    for (String mapping : mappings) {
      if (name.startsWith(mapping)) {
        folder = mapping;
        break;
      }
    }
    // The enum name is lowercased for the event, e.g. CONFIRM becomes "confirm" and NA becomes
    // "na".
    analytics.backend().deviceFoldersToggle(!enabled, folder, didDelete.name().toLowerCase(Locale.getDefault()));
    if (enabled) {
      if (folder.equals("messenger"))
        analytics.deviceFoldersToggleOffMessenger();
      else if (folder.equals("snapchat"))
        analytics.deviceFoldersToggleOffSnapchat();
      else if (folder.equals("facebook"))
        analytics.deviceFoldersToggleOffFacebook();
      else if (folder.equals("whatsapp"))
        analytics.deviceFoldersToggleOffWhatsapp();
      else if (folder.equals("screenshots"))
        analytics.deviceFoldersToggleOffScreenshots();
      else
        analytics.deviceFoldersToggleOff();
    }
    else {
      analytics.deviceFoldersToggleOn();
    }

    // NA has no case, so no extra delete event is sent for it.
    switch (didDelete) {
      case CONFIRM:
        analytics.deviceFoldersToggleOffConfirmDelete();
        break;

      case ABORT:
        analytics.deviceFoldersToggleOffAbortDelete();
        break;
    }
  }

  private void deleteSelected(ImmutableList<Long> ids) {
    UndoService.DeleteSet deleteSet = undoService.addUndoDeleteObjects(ids);

    // The count comes from the returned DeleteSet, not from ids.size().
    String message = CaptureStrings.getMaybePlural(deleteSet.count, "Timeline_Deleted_One_Photo", "Timeline_Deleted_x_Photos");

    snackbarBinder.showUndoSnackbar(deleteSet, message);
  }

  @Override
  public ImageFetcher getImageFetcher() {
    return imageFetcher;
  }

  public DeviceFolderItemBinder createItemBinder(DeviceFolderItemView view) {
    return new DeviceFolderItemBinder(view, this);
  }

  @Override
  public void startListeningForUpdates() {
    super.startListeningForUpdates();
    // Forces an update pass right after subscribing, so the list is filled on open rather than on
    // the next state change.
    updateCoordinator.updateSynchronously();

    analytics.backend().deviceFoldersOpen();
  }
}
