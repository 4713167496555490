/*
 * Collects the metadata sent when requesting an upload URL for a file and writes it out as URL
 * query parameters. A factory method copies values from a FileObject, settings, device state,
 * lifecycle and platform into an immutable instance, and addToUrl then writes those fields onto a
 * UrlBuilder. The from factory also walks the file's revision chain through the object store,
 * blocking on each async lookup. The forPotm factory needs no sync object or store and fixes
 * several values instead of reading them.
 */
package capture.lib.serverapi;

import capture.lib.Checksum;
import capture.lib.LifecycleManager;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.util.TimeUtil;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("JavadocReference")
public final class UploadUrlParams
{
	public final String filepath;
	public final long fileSize;
	/**  @see Checksum#toString() */
	public final String checksumString;
	/**
	 * mtime, ctime and detectionTime are rounded with Math.round from the FileObject's
	 * modification, creation and insertion time fields.
	 */
	public final long mtime;
	public final long ctime;
	public final long detectionTime;

	public final boolean autoUploadEnabled;
	/**
	 * In from this reads one of two settings, chosen by whether the file is a video; forPotm
	 * always sets it to true.
	 */
	public final boolean useMobileForFile;
	public final boolean locationTriggerEnabled;
	public final boolean isOlderThanFirstLaunch;
	public final boolean allOldFilesUploaded;
	public final boolean manualUpload;
	public final boolean isAppInBackground;
	public final int dirtyFileCount;
	/**
	 * The sync object's failure count; it is 0 when from gets no sync object, and always 0 in
	 * forPotm.
	 */
	public final int retryCount;
	/** @see NetworkConnectionType#name() */
	public final String connectionType;
	/**
	 * 0 on Wi-Fi, -1 when no lastWifiTime is stored, otherwise the current time in seconds minus
	 * the stored value, e.g. now 1000 and lastWifiTime 940 give 60.
	 */
	public final long timeSinceWifi;
	public final String osVersion;
	/** @see ApiClient#toGroupTypeString(int) */
	public final String groupTypeString;
	/** @see UUID#toString() */
	public final String groupIdString;
	public final boolean master;
	public final String launchReason;
	public final String manufacturer;
	public final String deviceModel;
	public final long clientRequestStartTime;
	public final boolean isScreenshot;
	/** @see FileObject#getRevisionId() */
	public final UUID revisionOf;
	/** @see FileObject#representsOriginalResourceForAsset() */
	public final boolean isOriginal;

	private UploadUrlParams(final String filepath, final long fileSize, final String checksumString,
		final long mtime, final long ctime, final long detectionTime, final boolean autoUploadEnabled,
		final boolean useMobileForFile, final boolean locationTriggerEnabled, final boolean isOlderThanFirstLaunch,
		final boolean allOldFilesUploaded, final boolean manualUpload, final boolean isAppInBackground,
		final int dirtyFileCount, final int retryCount, final String connectionType, final long timeSinceWifi,
		final String osVersion, final String groupTypeString, final String groupIdString, final boolean master,
		final String launchReason, final String manufacturer, final String deviceModel,
		final long clientRequestStartTime, final boolean isScreenshot, final UUID revisionOf,
		final boolean isOriginal)
	{
		this.filepath = filepath;
		this.fileSize = fileSize;
		this.checksumString = checksumString;
		this.mtime = mtime;
		this.ctime = ctime;
		this.detectionTime = detectionTime;
		this.autoUploadEnabled = autoUploadEnabled;
		this.useMobileForFile = useMobileForFile;
		this.locationTriggerEnabled = locationTriggerEnabled;
		this.isOlderThanFirstLaunch = isOlderThanFirstLaunch;
		this.allOldFilesUploaded = allOldFilesUploaded;
		this.manualUpload = manualUpload;
		this.isAppInBackground = isAppInBackground;
		this.dirtyFileCount = dirtyFileCount;
		this.retryCount = retryCount;
		this.connectionType = connectionType;
		this.timeSinceWifi = timeSinceWifi;
		this.osVersion = osVersion;
		this.groupTypeString = groupTypeString;
		this.groupIdString = groupIdString;
		this.master = master;
		this.launchReason = launchReason;
		this.manufacturer = manufacturer;
		this.deviceModel = deviceModel;
		this.clientRequestStartTime = clientRequestStartTime;
		this.isScreenshot = isScreenshot;
		this.revisionOf = revisionOf;
		this.isOriginal = isOriginal;
	}

	/**
	 * so may be null, which gives a retry count of 0. Values are read once here, so the instance
	 * reflects state at the time of this call.
	 */
	public static UploadUrlParams from(final FileObject fo, final State state, final SyncObject so,
		final LifecycleManager lifecycleManager, final PlatformDelegate platformDelegate,
		final ObjectStore objectStore)
	{
		final int failureCount;
		if (so == null)
			failureCount = 0;
		else
			failureCount = so.failureCount;

		final SettingsState settings = state.settings;
		String path = fo.getPath();
		// Only one leading slash is removed: "/DCIM/a.jpg" becomes "DCIM/a.jpg".
		if (path.startsWith("/"))
			path = path.substring(1);
		final int groupType = fo.getGroupType();
		// Group types 0 and 3 give a null string, and addToUrl then omits all three group
		// parameters because it needs both group strings.
		final String groupTypeString = groupType == 0 || groupType == 3
			? null : ApiClient.toGroupTypeString(groupType);
		final UUID groupId = fo.getGroupId();
		final String groupIdString = groupId != null ? groupId.toString() : null;
		final DeviceState device = state.device;
		final long timeSinceWifi;
		if (device.networkConnectionType == NetworkConnectionType.WIFI)
			timeSinceWifi = 0L;
		else
		{
			final long lastWifiTime = settings.getAppSettingAsLong("lastWifiTime", 0L);
			if (lastWifiTime == 0L)
				timeSinceWifi = -1L;
			else
				timeSinceWifi = TimeUtil.currentTimeInSecondsAsLong() - lastWifiTime;
		}
		// May be null, either because the file has no revision or because the chain lookup failed.
		final UUID revisionOf = getEffectiveRevisionUuid(fo, objectStore);
		// Arguments must follow the private constructor's order exactly; many neighbouring
		// booleans and longs share types, so a swap would still compile. The background flag is
		// the inverse of the foreground state.
		return new UploadUrlParams(path, fo.getSize(), fo.getChecksum().toString(),
			Math.round(fo.modificationTime), Math.round(fo.creationTime),
			Math.round(fo.objectInsertionTime), settings.getSettingAsBoolean(1040L),
			settings.getSettingAsBoolean(fo.isVideo() ? 1052L
				: 1050L), device.locationPermission == 1,
			fo.isOlderThanFirstLaunch(), settings.getSettingAsBoolean(1191L),
			fo.isManualUpload(), !lifecycleManager.isAppCurrentlyInForeground(),
			settings.getSettingAsInt(1230L, 0), failureCount,
			platformDelegate.getNetworkConnection().name(), timeSinceWifi, platformDelegate.getOsVersion(),
			groupTypeString, groupIdString, fo.isMaster(), device.appLaunchedReason,
			platformDelegate.getManufacturer(), platformDelegate.getDeviceModel(),
			TimeUtil.currentTimeInSecondsAsLong(), fo.getAssetType() == 3, revisionOf,
			fo.representsOriginalResourceForAsset());
	}

	/** Follows the revision chain to the last revision that still exists. */
	private static UUID getEffectiveRevisionUuid(final FileObject fo, final ObjectStore objectStore)
	{
		// Follows each object's revision id through the store. It stops at an object whose
		// revision id is null or points back at itself and returns that object's id. For example,
		// A points to B and B has no revision id, so the result is B. A failed or interrupted
		// lookup, or a missing object, yields null.
		UUID revisionUuid = fo.getRevisionId();
		while (revisionUuid != null)
		{
			final FileObject revisionObject;
			try
			{
				// getValue blocks until the async lookup completes, and the result is cast to
				// FileObject.
				revisionObject = (FileObject) objectStore.getObjectByRemoteIdAsync(revisionUuid).getValue();
			}
			catch(final InterruptedException | ExecutionException e)
			{
				Logger.exception(e, "Failed to get current revision object with id " + revisionUuid);
				return null;
			}
			if (revisionObject == null)
			{
				Logger.error("Revision was deleted before a file replaced it! " + revisionUuid);
				return null;
			}
			final UUID nextRevisionUuid = revisionObject.getRevisionId();
			if (nextRevisionUuid == null || nextRevisionUuid.equals(revisionUuid))
				return revisionUuid;
			revisionUuid = nextRevisionUuid;
		}
		return null;
	}

	/**
	 * Uses no sync object or object store. Retry count is 0, use-mobile and manual upload are
	 * true, background is false, there is no group or revision, and a null checksum becomes a null
	 * checksum string.
	 */
	public static UploadUrlParams forPotm(final FileObject fo, final State state, final PlatformDelegate platformDelegate)
	{
		final SettingsState settings = state.settings;
		String path = fo.getPath();
		if (path.startsWith("/"))
			path = path.substring(1);
		final DeviceState device = state.device;
		final long timeSinceWifi;
		if (device.networkConnectionType == NetworkConnectionType.WIFI)
			timeSinceWifi = 0L;
		else
		{
			final long lastWifiTime = settings.getAppSettingAsLong("lastWifiTime", 0L);
			if (lastWifiTime == 0L)
				timeSinceWifi = -1L;
			else
				timeSinceWifi = TimeUtil.currentTimeInSecondsAsLong() - lastWifiTime;
		}
		final Checksum checksum = fo.getChecksum();
		return new UploadUrlParams(path, fo.getSize(), checksum == null ? null : checksum.toString(),
			Math.round(fo.modificationTime), Math.round(fo.creationTime), Math.round(fo.objectInsertionTime),
			settings.getSettingAsBoolean(1040L), true, device.locationPermission == 1,
			fo.isOlderThanFirstLaunch(), settings.getSettingAsBoolean(1191L), true, false,
			settings.getSettingAsInt(1230L, 0), 0, platformDelegate.getNetworkConnection().name(),
			timeSinceWifi, platformDelegate.getOsVersion(), null, null, fo.isMaster(), device.appLaunchedReason,
			platformDelegate.getManufacturer(), platformDelegate.getDeviceModel(),
			TimeUtil.currentTimeInSecondsAsLong(), fo.getAssetType() == 3, null,
			false);
	}

	public UrlBuilder addToUrl(final UrlBuilder urlBuilder)
	{
		// Group type, group id and master are sent together or not at all.
		if (groupTypeString != null && groupIdString != null)
		{
			urlBuilder
				.param("group_type", groupTypeString)
				.param("group_id", groupIdString)
				.param("master", master);
		}

		// Manual uploads request "no_duplicates" and all others "once_only".
		urlBuilder.param("policy", manualUpload ? "no_duplicates" : "once_only");
		if (checksumString != null)
			urlBuilder.param("checksum", checksumString);
		// A size of zero or below is left out of the URL.
		if (fileSize > 0)
			urlBuilder.param("size", fileSize);
		// The resolved revision id goes under original_of when this file represents the original
		// resource, and under revision_of otherwise.
		if (revisionOf != null)
		{
			if (isOriginal)
				urlBuilder.param("original_of", revisionOf);
			else
				urlBuilder.param("revision_of", revisionOf);
		}
		// Each call goes through UrlBuilder.paramSafe, so any of these keys already on the builder
		// is replaced. Booleans are sent as "1"/"0" and strings are percent-encoded.
		return urlBuilder
			.param("path", filepath)
			.param("mtime", mtime)
			.param("ctime", ctime)
			.param("detection_time", detectionTime)
			.param("want_json", true)
			.param("auto_upload_enabled", autoUploadEnabled)
			.param("use_mobile_enabled", useMobileForFile)
			.param("location_trigger_enabled", locationTriggerEnabled)
			.param("part_of_initial_set", isOlderThanFirstLaunch)
			.param("initial_set_done", allOldFilesUploaded)
			.param("manual_upload", manualUpload)
			.param("background_upload", isAppInBackground)
			.param("remaining_queue_count", dirtyFileCount)
			.param("retry_count", retryCount)
			.param("connection_type", connectionType)
			.param("time_since_wifi", timeSinceWifi)
			.param("os_version", osVersion)
			.param("launch_reason", launchReason)
			.param("manufacturer", manufacturer)
			.param("device_model", deviceModel)
			.param("upload_statistics_version", 2)
			.param("client_request_start_time", TimeUtil.currentTimeInSecondsAsLong())
			.param("screenshot", isScreenshot);
	}
}
