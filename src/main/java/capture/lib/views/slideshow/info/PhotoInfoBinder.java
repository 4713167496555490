/*
 * Fills a PhotoInfoView with the details of one photo or video, read from album state when isAlbum
 * is set and from timeline state otherwise. Each selection returns a no-op while the selected file
 * collections are the same instances as last time; otherwise it collects the file's group members
 * and returns a runnable that either navigates back or fills the view. Date, time and name are set
 * at once, while metadata is fetched on threadPoolExecutor and each view change is posted to
 * uiThreadExecutor. The view is held weakly, so every use checks for null, and the coordinates
 * fetched in the background are what onLocationClicked later reads.
 */
package capture.lib.views.slideshow.info;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.state.AlbumsState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public class PhotoInfoBinder extends BaseUpdatingViewBinder
{
  /**
   * A WeakReference does not keep the view reachable, so it may be gone by the time any callback
   * runs.
   */
  private final WeakReference<PhotoInfoView> viewRef;
  private final boolean isAlbum;
  private final long currentId;
  private final Executor uiThreadExecutor;
  private final Executor threadPoolExecutor;
  private final ObjectStore objectStore;
  private final ApiClientFactory apiClientFactory;
  private final Analytics analytics;
  /**
   * The last file shown. performUpdateImpl compares against it by reference to skip redrawing and
   * refetching.
   */
  private FileObject fileObject;
  /**
   * Stays NaN until a metadata fetch stores the coordinates; together with longitude it is what
   * onLocationClicked passes to the map.
   */
  private double latitude = Double.NaN;
  private double longitude = Double.NaN;

  public PhotoInfoBinder(PhotoInfoView photoInfoView,
                         boolean isAlbum,
                         long currentId,
                         UpdateCoordinator updateCoordinator,
                         Executor uiThreadExecutor,
                         Executor threadPoolExecutor,
                         ObjectStore objectStore,
                         ApiClientFactory apiClientFactory,
                         Analytics analytics)
  {
    super(updateCoordinator);
    this.viewRef = new WeakReference<>(photoInfoView);
    this.isAlbum = isAlbum;
    this.currentId = currentId;
    this.uiThreadExecutor = uiThreadExecutor;
    this.threadPoolExecutor = threadPoolExecutor;
    this.objectStore = objectStore;
    this.apiClientFactory = apiClientFactory;
    this.analytics = analytics;
  }

  @Override
  public void startListeningForUpdates()
  {
    // A negative id is treated as no file: the view is sent back and the binder never subscribes
    // to updates.
    if (currentId < 0)
    {
      PhotoInfoView photoInfoView = viewRef.get();
      if (photoInfoView != null){
        photoInfoView.navigateBack();
      }
    }
    else
    {
      super.startListeningForUpdates();
    }
  }

  public void onLocationClicked(){
    // The press is logged even when the view is gone or the coordinates are not valid.
    analytics.photoInfoLocationPressed();
    PhotoInfoView photoInfoView = viewRef.get();
    if (photoInfoView != null) {
      // The map opens only once a fetch has stored coordinates that pass both checks.
      if (MiscUtil.isValidLatitude(latitude) && MiscUtil.isValidLongitude(longitude)) {
        photoInfoView.openMap(latitude, longitude);
      }
    }
  }

  @Override
  public Runnable selectDerivedState(SelectorContext context)
  {
    if (isAlbum)
    {
      return getRunnableForAlbumCaller(context);
    }
    else{
      return getRunnableForTimelineCaller(context);
    }


  }

  private Runnable getRunnableForAlbumCaller(SelectorContext context)
  {
    AlbumsState state = context.select(AlbumsState.selector);
    SparseArray<FileObject> currentMasterFiles = context.select(AlbumsState.currentAlbumMasterOrNotGroupedFilesSelector);
    SparseArray<FileObject> currentNonMasterGroupFilesMap = context.select(AlbumsState.currentAlbumNonMasterGroupFileFilesSelector);
    List<FileObject> fileObjectsInGroup = new ArrayList<>();
    // Collections are compared with ==, so a changed collection must be a new instance to trigger
    // an update. The first selection always goes on.
    if (context.selectPrev(this) != null
            && context.selectPrev(AlbumsState.currentAlbumMasterOrNotGroupedFilesSelector) == currentMasterFiles
            && context.selectPrev(AlbumsState.currentAlbumNonMasterGroupFileFilesSelector) == currentNonMasterGroupFilesMap){
      return UpdateCoordinator.noop;
    }

    // Group members are collected only when the id is found among these files; otherwise the list
    // stays empty.
    FileObject originalFile = currentMasterFiles.get(currentId);
    if (originalFile != null) {
      putFileObjectsWithSameGroupId(originalFile, currentNonMasterGroupFilesMap.valueList(), fileObjectsInGroup);
    }
    // performUpdate looks the id up again in state.currentAlbumFiles, not in the map above, so a
    // file can still be shown with an empty group list.
    return () -> this.performUpdate(state, fileObjectsInGroup);
  }

  private Runnable getRunnableForTimelineCaller(SelectorContext context)
  {
    FileGrouping.Grouping currentTimelineFiles = context.select(TimelineState.allTimelineFilesSelector);
    FileGrouping.Grouping allNonMasterGroupFiles = context.select(TimelineState.allNonMasterGroupFilesSelector);

    if (context.selectPrev(this) != null
            && context.selectPrev(TimelineState.allTimelineFilesSelector) == currentTimelineFiles
            && context.selectPrev(TimelineState.allNonMasterGroupFilesSelector) == allNonMasterGroupFiles){
      return UpdateCoordinator.noop;
    }
    // A missing file is not handled here: the returned runnable navigates back when the
    // coordinator runs it.
    FileObject originalFile = currentTimelineFiles.fileWithId(currentId);
    List<FileObject> fileObjectsInGroup = new ArrayList<>();
    if (originalFile != null){
      putFileObjectsWithSameGroupId(originalFile, allNonMasterGroupFiles, fileObjectsInGroup);
    }
    return ()-> {
      if (originalFile == null) {
        this.navigateBack();
      } else {
        performUpdateImpl(originalFile, fileObjectsInGroup);
      }
    };
  }

  /**
   * Group type 0 collects nothing. Objects.equal treats two null group ids as equal, and the
   * original file is added only if it is in allFiles. Example: original with group id "g" and
   * candidates with ids g, g, h gives two entries.
   */
  private void putFileObjectsWithSameGroupId(FileObject originalFile, List<FileObject> allFiles, List<FileObject> filesWithSameGroupId){
    if (originalFile.getGroupType() != 0) {
      for (FileObject currentFile : allFiles) {
        if (Objects.equal(originalFile.getGroupId(), currentFile.getGroupId())) {
          filesWithSameGroupId.add(currentFile);
        }
      }
    }
  }

  /**
   * Uses the state captured at selection time, so the lookup matches the collections compared in
   * getRunnableForAlbumCaller.
   */
  private void performUpdate(AlbumsState state, List<FileObject> fileObjectsInGroup)
  {
    FileObject currentFile = state.currentAlbumFiles.get(currentId);
    if (currentFile == null)
    {
      navigateBack();
    }
    else
    {
      performUpdateImpl(currentFile, fileObjectsInGroup);
    }
  }

  /**
   * Does nothing if the view has been collected.
   */
  private void navigateBack() {
    PhotoInfoView photoInfoView = viewRef.get();
    if (photoInfoView != null) {
      photoInfoView.navigateBack();
    }
  }

  private void performUpdateImpl(FileObject currentFile, List<FileObject> fileObjectsInGroup){
    // A new instance for the same id redraws everything and starts a new metadata fetch; the same
    // instance does neither.
    if (currentFile != this.fileObject) {
      this.fileObject = currentFile;
      setFileDataFields(this.fileObject, fileObjectsInGroup);
      setMetadataFields(this.fileObject, fileObjectsInGroup);
    }
  }

  private void setFileDataFields(FileObject fileObject, List<FileObject> otherGroupFiles)
  {
    Locale currentLocale = Locale.getDefault();

    // Times are in seconds; the cast drops anything below a millisecond, so 1.5 s becomes 1500 ms.
    final long creationTimeMillis = (long) (fileObject.creationTime*1000);
    final Date creationDate = new Date(creationTimeMillis);
    final String dateString = DateFormat.getDateInstance(DateFormat.LONG, currentLocale).format(creationDate);
    // The full weekday name is joined to the medium time with a single space.
    final String timeString = new SimpleDateFormat("EEEE", currentLocale).format(creationDate)
                           + " "
                           + DateFormat.getTimeInstance(DateFormat.MEDIUM, currentLocale).format(creationDate);


    final long modificationTimeMillis = (long) (fileObject.modificationTime*1000);
    final Date modificationDate = new Date(modificationTimeMillis);
    final String modificationDateString = DateFormat.getDateInstance(DateFormat.LONG, currentLocale).format(modificationDate);
    final String modificationTimeString = new SimpleDateFormat("EEEE", currentLocale).format(modificationDate)
                                       + " "
                                       + DateFormat.getTimeInstance(DateFormat.MEDIUM, currentLocale).format(modificationDate);

    PhotoInfoView photoInfoView = viewRef.get();
    if (photoInfoView != null)
    {
      photoInfoView.setDate(dateString);
      photoInfoView.setTime(timeString);
      // The modification lines are shown only when MathUtil.near, with tolerance 1, reports the
      // two times in seconds as not near.
      if (!MathUtil.near(fileObject.creationTime, fileObject.modificationTime, 1)){
        photoInfoView.setModificationTimeVisible(true);
        photoInfoView.setModificationDate(modificationDateString);
        photoInfoView.setModificationTime(modificationTimeString);
      } else {
        photoInfoView.setModificationTimeVisible(false);
      }
      // The live and burst labels need at least one other group member, but the motion label is
      // added whatever the list holds.
      if (fileObject.getGroupType() == 2 && otherGroupFiles.size() > 0)
      {
        photoInfoView.setFileName(fileObject.name + " (" + CaptureStrings.getString("Generic_LivePhoto")  + ")");
      }
      else if (fileObject.getGroupType() == 1 && otherGroupFiles.size() > 0)
      {
        photoInfoView.setFileName(fileObject.name + " (" + CaptureStrings.getString("Generic_BurstPhoto")  + ")");
      }
      else if (fileObject.getGroupType() == 3)
      {
        photoInfoView.setFileName(fileObject.name + " (" + CaptureStrings.getString("Generic_MotionPhoto")  + ")");
      }
      else
      {
        photoInfoView.setFileName(fileObject.name);
      }
    }
  }

  private void setMetadataFields(FileObject fileObject, List<FileObject> otherGroupFiles)
  {
    threadPoolExecutor.execute(() -> {
      try
      {
        // Remote metadata needs both the object and its parent to have remote ids; any missing
        // link falls back to the size-only text.
        final StoredObject selectedObject = objectStore.getObjectAsync(currentId).getValue();
        if (selectedObject != null && selectedObject.hasRemoteId()) {
          final StoredObject parentObject = objectStore.getObjectAsync(selectedObject.parent).getValue();
          if (parentObject != null && parentObject.hasRemoteId()) {

            ApiClient.Metadata metadata =
                apiClientFactory.createAccountApiClient().getMetadata(parentObject.getRemoteId(),
                                                                      selectedObject.getRemoteId());
            final String fileSizeAndDimensionsString =
                getFileSizeAndDimensionsString(this.fileObject, otherGroupFiles, metadata);
            final String cameraSettingsString = getCameraSettingsString(metadata);
            final String cameraTypeString = getCameraTypeString(metadata);
            final String gpsPositionString = getGpsPositionString(metadata);
            // Stored before the location lookup, so that lookup and later map opening use the same
            // values.
            latitude = metadata.latitude;
            longitude = metadata.longitude;

            // Size, camera and GPS text are shown and loading is marked complete before the slower
            // location-name request runs.
            uiThreadExecutor.execute(() -> {
              PhotoInfoView photoInfoView = viewRef.get();
              if (photoInfoView == null) {
                Logger.warning("Can't fetch the photo info view reference for size and coordinates!");
                return;
              }
              photoInfoView.setFileSize(fileSizeAndDimensionsString);
              // Camera info is skipped for screenshots and when both strings are empty.
              if (!fileObject.isScreenshot()) {
                if (!cameraSettingsString.isEmpty() || !cameraTypeString.isEmpty()) {
                  photoInfoView.setCameraInfo(cameraSettingsString, cameraTypeString);
                }
              }
              photoInfoView.setGpsCoordinates(gpsPositionString);
              photoInfoView.setLoadingCompleted();
            });

            // If this lookup throws, the catch blocks below replace the size line with the
            // size-only text.
            SearchApiClient searchApiClient = apiClientFactory.createSearchApiClient(parentObject);
            SearchApiClient.HumanReadableLocationInfo humanReadableLocationInfo
                = searchApiClient.getLocationName(latitude, longitude);

            uiThreadExecutor.execute(() -> {
              PhotoInfoView photoInfoView = viewRef.get();
              if (photoInfoView == null) {
                Logger.warning("Can't fetch the photo info view reference for the location!");
                return;
              }
              photoInfoView.setLocation(humanReadableLocationInfo.municipalityName);
            });
          } else { // no remote parent information
            setFileSizeOnly(fileObject, otherGroupFiles);
          }
        } else { // the object isn't synced
          setFileSizeOnly(fileObject, otherGroupFiles);
        }
      }
      catch (HttpStatusException httpException)
      {
        // Status 415 only changes the log message; every HTTP error ends in the size-only
        // fallback.
        if (httpException.statusCode == 415) {
          Logger.exception(httpException, "unsupported media type error when showing exif info");
        } else{
          Logger.exception(httpException, "backend error showing exif info");
        }
        setFileSizeOnly(fileObject, otherGroupFiles);
      }
      catch (Exception ex)
      {
        // Intermittent network failures are logged as plain errors with just the message; other
        // exceptions are logged with the exception itself.
        if (ExceptionUtil.isIntermittentNetworkFailure(ex)){
          Logger.error("network error fetching exif: " + ex.getMessage());
        } else{
          Logger.exception(ex, "error showing exif info");
        }
        setFileSizeOnly(fileObject, otherGroupFiles);
      }
      finally {
        // This runs on every path, so setLoadingCompleted may reach the view two or three times,
        // and the view must accept repeated calls.
        uiThreadExecutor.execute(() -> {
          PhotoInfoView photoInfoView = viewRef.get();
          if (photoInfoView == null) {
            Logger.warning("Can't fetch the photo info view reference for finalizing!");
            return;
          }
          photoInfoView.setLoadingCompleted();
        });
      }
    });
  }

  private void setFileSizeOnly(FileObject fileObject, List<FileObject> otherGroupFiles){
    uiThreadExecutor.execute(() -> {
      PhotoInfoView photoInfoView = viewRef.get();
      if (photoInfoView == null) {
        Logger.warning("Can't fetch the photo info view reference for the file size only!");
        return;
      }
      photoInfoView.setFileSize(getFileSizeMbString(fileObject, otherGroupFiles));
      photoInfoView.setLoadingCompleted();
    });
  }

  private String getFileSizeAndDimensionsString(FileObject fileObject, List<FileObject> otherGroupFiles, ApiClient.Metadata metadata){
    // The value never drops below 0.1. Example: 4000 x 3000 gives 12.0, and 200 x 200 gives 0.04,
    // which is raised to 0.1.
    final double megaPixels = Math.max((metadata.origWidth * metadata.origHeight) / 1E6, 0.1);
    final String pixelsString = MiscUtil.formatMegapixels(megaPixels);
    final String fileSizeString = getFileSizeMbString(fileObject, otherGroupFiles);

    // Dimensions are shown only when both are positive; otherwise just the size text is returned.
    if(metadata.origWidth > 0 && metadata.origHeight > 0)
    {
      return pixelsString + "  " + metadata.origWidth + " x " + metadata.origHeight + "  " + fileSizeString;
    }
    else
    {
      return fileSizeString;
    }
  }

  private String getFileSizeMbString(FileObject fileObject, List<FileObject> otherGroupFiles){
    final long sizeInBytes;
    // Group types 2 and 1 add the members' sizes to the file's own size. Example: 2 MB of its own
    // plus two 1 MB members gives 4 MB.
    if (fileObject.getGroupType() == 2 || fileObject.getGroupType() == 1) {
      long sum = 0;
      for (FileObject currentFile : otherGroupFiles) {
        sum += currentFile.getSize();
      }
      sizeInBytes = sum;
    }
    else{
      sizeInBytes = 0;
    }
    final String countString;
    if (fileObject.getGroupType() == 1){
      // The count includes the shown file itself, so two other members give 3.
      int burstNumberOfPhotos = otherGroupFiles.size() + 1;
      String format;
      if (burstNumberOfPhotos != 1){
        format = String.format(CaptureStrings.getString("Generic_CountPhotos"), burstNumberOfPhotos);
      } else{
        format = CaptureStrings.getString("Generic_CountSinglePhoto");
      }
      countString = " (" + format + ")";
    }
    else{
      countString = "";
    }

    // The total is raised to at least 100 KiB, so a 20,000-byte file is reported as 102,400 bytes.
    final String fileSizeString = MiscUtil.createMegabyteSizeStringFromBytes(Math.max(100 * 1024L, fileObject.getSize() + sizeInBytes), 1) + countString;

    return fileSizeString;
  }

  private String getCameraSettingsString(ApiClient.Metadata metadata)
  {
    // A null field drops out together with its prefix and spacing, so all-null metadata gives an
    // empty string.
    return notNull(metadata.fNumber, "\u2a0d", "   ") +
           notNull(metadata.exposureTime, "", "s   ") +
           notNull(metadata.focalLength, "", "   ") +
           notNull(metadata.isoSpeedRatings, "ISO ", "");
  }

  private String getCameraTypeString(ApiClient.Metadata metadata)
  {
    return notNull(metadata.make, "", " ") +
           notNull(metadata.model, "", "");
  }

  private String getGpsPositionString(ApiClient.Metadata metadata)
  {
    // Missing coordinates give an empty string silently; coordinates out of range are logged
    // before returning empty.
    if (metadata.latitude.isNaN() || metadata.longitude.isNaN()) {
      return "";
    }
    if (!MiscUtil.isValidLatitude(metadata.latitude) || !MiscUtil.isValidLongitude(metadata.longitude)){
      Logger.error("Invalid latitude or/and longitude: " + metadata.latitude + " " + metadata.longitude);
      return "";
    }
    // Zero counts as north or east.
    char latletter = metadata.latitude >= 0 ? 'N' : 'S';
    char lonletter = metadata.longitude >= 0 ? 'E' : 'W';
    String latitude = getDegMinSecString(metadata.latitude);
    String longitude = getDegMinSecString(metadata.longitude);
    return latitude + " " + latletter + ", " + longitude + " " + lonletter;
  }

  /**
   * Each part is truncated, not rounded, and the sign is dropped because the caller adds the
   * hemisphere letter. Example: 48.8584 gives 48°, then 0.8584 x 60 = 51.504 gives 51′, then 0.504
   * x 60 = 30.24 gives 30″.
   */
  private String getDegMinSecString(double x)
  {
    double degreeVal = Math.abs(x);

    int degree = (int)degreeVal;

    degreeVal %= 1.0;
    degreeVal *= 60.0;
    int min = (int)degreeVal;

    degreeVal %= 1.0;
    degreeVal *= 60.0;
    int sec = (int)degreeVal;

    return degree + "\u00b0" + min + "\u2032" + sec + "\u2033";
  }

  private static String notNull(String value, String prefix, String suffix)
  {
    if (value != null) return prefix + value + suffix;

    return "";
  }
}
