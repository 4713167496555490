/*
 * Snapshots a user's storage, timeline, album, permission and settings values at construction, so
 * they can be compared with an earlier snapshot and turned into an analytics attribute map. The
 * constructor reads most values from the settings store by numeric key or app-setting name, takes
 * the rest from device state and the caller's arguments, and derives a usage percentage and the
 * seconds since the upload queue was last empty. hasChangedSignificantlyFrom compares two
 * snapshots and tolerates small drift only in that seconds value, while asMap labels each field
 * for reporting.
 */
package capture.lib.analytics;

import capture.lib.platform.PlatformDelegate;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.util.Pair;
import capture.lib.util.TimeUtil;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

class UserAttributeContainer {
	private final String		countryCode;
	private final long			usedSpace;
	private final long			maxSpace;
	private final int			usedPercentage;
	private final String		userRights;
	private final Integer		timelineFileCount;
	private final int			timelineDirtyCount;
	private final Integer		timelineSyncedCount;
	private final Integer		albumCountPrivate;
	private final Integer		albumCountShared;
	private final boolean		haveReadPhotosPermission;
	private final int			timeSinceInSync;
	private final String		deviceCategory;
	private final String		email;
	private final boolean		isBetaUser;
	private final int			slideshowAddToAlbumMax;
	private final int			slideshowDeleteMax;
	private final int			slideshowDeleteLocalCopyMax;
	private final int			slideshowDownloadMax;
	private final int			slideshowInfoMax;
	private final int			slideshowShareMax;
	private final int			slideshowUndoMax;
	private final int			slideshowFavoriteMax;
	private final int			slideshowEditMax;
	private final long			lastUnseenInstant;
	private final long			lastUnseenCollections;
	private final int			instantsViewed;
	private final int			locationPermission;
	private final boolean		isIos;
	private final int			deviceFoldersUncheckedCount;
	private final boolean		isReadOnlyUser;

	/**
	 * numOfAlbums and deviceFoldersUncheckedCount must be non-null: the pair's parts are read
	 * directly and the count is unboxed into an int field, so a null throws NullPointerException.
	 */
	UserAttributeContainer(SettingsState settings, DeviceState deviceState, Pair<Integer,Integer> numOfAlbums,
						   Integer timelineFileCount, Integer timelineSyncedCount, String deviceCategory,
						   Integer deviceFoldersUncheckedCount) {

		long used = settings.getSettingAsLong(1090L, 0);
		long max = settings.getSettingAsLong(1080L, 0);
		// Integer percentage rounded down, e.g. 250 used of 1000 gives 25; a max of zero or less
		// yields 100 instead of dividing by zero.
		int percentage = max > 0 ? (int)(used * 100 / max) : 100;
		int timelineDirtyCount = settings.getSettingAsInt(1230L, 0);
		double lastfullInSyncTime = settings.getSettingAsDouble(1231L, 0.0);
		// Elapsed seconds since the stored time, but only when a time has been stored and the
		// dirty count is zero or less, otherwise 0; e.g. now 10000 and stored 9400 with a dirty
		// count of 0 gives 600.
		double timeSinceInSync = (lastfullInSyncTime > 0 && timelineDirtyCount <= 0) ? TimeUtil.currentTimeSeconds() - lastfullInSyncTime : 0;

		// The device's country calling code, converted to text, is passed as the default value for
		// this setting.
		this.countryCode = settings.getSetting(1150L, String.valueOf(deviceState.countryCallingCode));
		this.usedSpace = used;
		this.maxSpace = max;
		this.usedPercentage = percentage;
		// Always empty, so neither the comparison nor the map entry for it ever varies.
		this.userRights = "";
		this.timelineFileCount = timelineFileCount;
		this.timelineDirtyCount = timelineDirtyCount;
		this.timelineSyncedCount = timelineSyncedCount;
		this.albumCountPrivate = numOfAlbums.first;
		this.albumCountShared = numOfAlbums.second;
		// True only when the device state's permission value is exactly 3.
		this.haveReadPhotosPermission = deviceState.readPhotosPermission == 3;
		// Truncated toward zero to whole seconds.
		this.timeSinceInSync = (int)timeSinceInSync;
		this.deviceCategory = deviceCategory;
		this.email = settings.getSetting(1162L, "");
		this.isBetaUser = settings.isBetaUser();
		this.slideshowAddToAlbumMax = settings.getAppSettingAsInt("Slideshow add to album max", 0);
		this.slideshowDeleteMax = settings.getAppSettingAsInt("Slideshow delete max", 0);
		this.slideshowDeleteLocalCopyMax = settings.getAppSettingAsInt("Slideshow delete local copy max", 0);
		this.slideshowDownloadMax = settings.getAppSettingAsInt("Slideshow download max", 0);
		this.slideshowInfoMax = settings.getAppSettingAsInt("Slideshow info max", 0);
		this.slideshowShareMax = settings.getAppSettingAsInt("Slideshow share max", 0);
		this.slideshowUndoMax = settings.getAppSettingAsInt("Slideshow undo max", 0);
		this.slideshowFavoriteMax = settings.getAppSettingAsInt("Slideshow favorite max", 0);
		this.slideshowEditMax = settings.getAppSettingAsInt("Slideshow edit max", 0);
		this.lastUnseenInstant = settings.getSettingAsLong(1490L, 0);
		this.lastUnseenCollections = settings.getSettingAsLong(1550L, 0);
		this.instantsViewed = settings.getSettingAsInt(1491L, 0);
		this.locationPermission = deviceState.locationPermission;
		// Decides later whether asMap adds the location permission entry.
		this.isIos = "iOS".equals(deviceState.platform);
		this.deviceFoldersUncheckedCount = deviceFoldersUncheckedCount;
		this.isReadOnlyUser = settings.getSettingAsBoolean(1165L, false);
	}

	/**
	 * True when there is no earlier snapshot or any compared value differs beyond tolerance, so a
	 * null other always counts as a change.
	 */
	boolean hasChangedSignificantlyFrom(UserAttributeContainer other) {
		return other == null || !hasSimilarValues(other);
	}

	/**
	 * Checks if most critical user-attributes has the same value.
	 */
	private boolean hasSimilarValues(UserAttributeContainer other) {
		// Identity short-circuit, since a snapshot compared with itself is always similar.
		if (other == this) {
			return true;
		}

		// The seconds-since-sync value may drift by up to 599 between snapshots, so time passing
		// between builds does not register as a change; e.g. 100 versus 650 is similar, 0 versus
		// 600 is not. Every other listed field must match exactly, with Objects.equal treating two
		// nulls as equal.
		return Math.abs(this.timeSinceInSync - other.timeSinceInSync) < 600
				&& Objects.equal(this.albumCountPrivate, other.albumCountPrivate)
				&& Objects.equal(this.albumCountShared, other.albumCountShared)
				&& Objects.equal(this.timelineFileCount, other.timelineFileCount)
				&& Objects.equal(this.timelineSyncedCount, other.timelineSyncedCount)
				&& Objects.equal(this.timelineDirtyCount, other.timelineDirtyCount)
				&& Objects.equal(this.usedSpace, other.usedSpace)
				&& Objects.equal(this.maxSpace, other.maxSpace)
				&& Objects.equal(this.usedPercentage, other.usedPercentage)
				&& Objects.equal(this.userRights, other.userRights)
				&& Objects.equal(this.countryCode, other.countryCode)
				&& Objects.equal(this.haveReadPhotosPermission, other.haveReadPhotosPermission)
				&& Objects.equal(this.deviceCategory, other.deviceCategory)
				&& Objects.equal(this.email, other.email)
				&& this.slideshowAddToAlbumMax == other.slideshowAddToAlbumMax
				&& this.slideshowDeleteMax == other.slideshowDeleteMax
				&& this.slideshowDeleteLocalCopyMax == other.slideshowDeleteLocalCopyMax
				&& this.slideshowDownloadMax == other.slideshowDownloadMax
				&& this.slideshowInfoMax == other.slideshowInfoMax
				&& this.slideshowShareMax == other.slideshowShareMax
				&& this.slideshowUndoMax == other.slideshowUndoMax
				&& this.isBetaUser == other.isBetaUser
				&& Objects.equal(this.lastUnseenInstant, other.lastUnseenInstant)
				&& Objects.equal(this.lastUnseenCollections, other.lastUnseenCollections)
				&& this.locationPermission == other.locationPermission
				&& this.deviceFoldersUncheckedCount == other.deviceFoldersUncheckedCount
				&& this.isReadOnlyUser == other.isReadOnlyUser;
	}

	/**
	 * Builds an unmodifiable map from display labels to field values; ImmutableMap.Builder rejects
	 * null values, so each Integer given to the constructor must be non-null for this to succeed.
	 */
	ImmutableMap asMap() {
		ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
				.put("Country code", countryCode)
				.put("Used space", usedSpace)
				.put("Allocated space", maxSpace)
				.put("Used percentage", usedPercentage)
				.put("User rights (SKUs)", userRights)
				.put("Total photos in timeline", timelineFileCount)
				.put("Total synced photos in timeline", timelineSyncedCount)
				.put("Upload queue count", timelineDirtyCount)
				.put("Album Count - private", albumCountPrivate)
				.put("Album Count - shared", albumCountShared)
				.put("Photo access", haveReadPhotosPermission)
				.put("Time since upload queue empty", timeSinceInSync)
				.put("Device category", deviceCategory)
				.put("Email", email)
				.put("Is beta user", isBetaUser)
				.put("Slideshow add to album max", slideshowAddToAlbumMax)
				.put("Slideshow delete max", slideshowDeleteMax)
				.put("Slideshow delete local copy max", slideshowDeleteLocalCopyMax)
				.put("Slideshow download max", slideshowDownloadMax)
				.put("Slideshow info max", slideshowInfoMax)
				.put("Slideshow share max", slideshowShareMax)
				.put("Slideshow undo max", slideshowUndoMax)
				.put("Slideshow favorite max", slideshowFavoriteMax)
				.put("Slideshow edit max", slideshowEditMax)
				.put("Last unseen instant memory", lastUnseenInstant)
				.put("Memory instants viewed", instantsViewed)
				.put("Device folders unchecked count", deviceFoldersUncheckedCount)
				.put("Read Only user", isReadOnlyUser)
				.put("Last unseen collections", lastUnseenCollections);

		// The location entry is added only for iOS snapshots, with the permission converted to
		// text by the platform delegate.
		if (isIos) {
			builder.put("Location based upload permission", PlatformDelegate.locationPermissionToString(locationPermission));
		}

		return builder.build();
	}
}
