/*
 * Builds the text shown for albums: list and header status lines, selection and reaction labels.
 * It also reports the outcome of adding files to an album. The header line combines share status,
 * a date range and a photo count. The date range is built by comparing the start and end calendars
 * field by field. Date formats are cached per locale in one static Formats instance that
 * getDateString refreshes before use. onAlbumSelectedResult sends analytics per Source and, if the
 * user undoes the add, restores the selection.
 */
package capture.lib.util;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.services.UndoService;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.derived.album.ReactionStatus;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.primitives.Longs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class AlbumUtils {
	public static boolean canCurrentUserComment(AlbumObject album) {
		// Regular shares never allow comments; otherwise the owner always may, and others only if
		// the album allows comments.
		return !album.isRegularShare() && (album.isMine() || album.areCommentsAllowed());
	}
	
	public static String getStatusTextForAlbumList(int itemCount, boolean isShared, UserObject owner) {
		String label = getCountString(itemCount);
		
		if (owner != null && isShared) {
			String shareStatus;
			
			// An owner id of 3 selects the "by me" wording; any other owner is named.
			if (owner.id == 3L)
				shareStatus = CaptureStrings.getString("Album_ByMe");
			else {
				String ownerName = MiscUtil.ellipsizeUserName(owner.getName().trim());
				// A name that is blank after trimming is replaced by the unknown-user string, so
				// the label never ends with an empty name.
				shareStatus = CaptureStrings.formatString("Album_ByOther", (ownerName.isEmpty() ? CaptureStrings.getString("Album_UnknownUser") : ownerName).trim());
			}
			
			label = label + " \u2022 " + shareStatus;
		}
		
		return label;
	}
	
	public static String getStatusTextForAlbumHeader(double startTime, double endTime, int itemCount, Locale locale, boolean isShared, UserObject owner) {
		String dateInfo;
		
		// An empty album shows no dates, so its timestamps are never formatted.
		if (itemCount == 0)
			dateInfo = "";
		else
			dateInfo = AlbumUtils.getDateString(startTime, endTime, locale);
		
		if (owner != null && isShared) {
			String shareStatus;
			
			if (owner.id == 3L)
				shareStatus = CaptureStrings.getString("Album_SharedByMe");
			else {
				String ownerName = MiscUtil.ellipsizeUserName(owner.getName().trim());
				shareStatus = CaptureStrings.formatString("Album_SharedByOther", ownerName.isEmpty() ? CaptureStrings.getString("Album_UnknownUser") : ownerName);
			}
			
			// Shared albums put the share status first, joined to any dates by a comma: "<status>,
			// <dates> • <count>", or "<status> • <count>" when empty.
			if (!dateInfo.isEmpty())
				dateInfo = shareStatus + ", " + dateInfo;
			else
				dateInfo = shareStatus;
		}
		
		String countText = getCountString(itemCount);
		
		if (dateInfo.isEmpty()) {
			return countText;
		}
		else {
			return dateInfo + " " + "\u2022" + " " + countText;
		}
	}
	
	private static String getCountString(int itemCount) {
		if (itemCount == 1)
			return CaptureStrings.getString("Generic_CountSinglePhoto");
		else
			return CaptureStrings.formatString("Generic_CountPhotos", itemCount);
	}
	
	/**
	 * Returns the start text in the coarsest format needed to tell it from the end: a differing
	 * year gives "d MMM yyyy", a differing month "d MMM", a differing day only "d". Null means
	 * both fall on the same day.
	 */
	private static String startDate(Calendar start, Calendar end) {
		DateFormat text;
		
		if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR))
			text = formats.year;
		
		else if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH))
			text = formats.month;
		
		else if (start.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH))
			text = formats.day;
		
		else
			return null;
		
		return text.format(start.getTime());
	}
	
	private static String endDate(Calendar start, Calendar end) {
		DateFormat text;
		
		Calendar now = Calendar.getInstance();
		
		// The year is dropped only when start, end and today all share one year. Start and end on
		// different days of one month in an earlier year give "d - d MMM yyyy".
		if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR) && now.get(Calendar.YEAR) == end.get(Calendar.YEAR))
			text = formats.month;
		else
			text = formats.year;
		
		return text.format(end.getTime());
	}
	
	private static String getDateString(double startTimestamp, double endTimestamp, Locale locale) {
		Formats.update(locale);
		
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(TimeUtil.timeInMillis(startTimestamp));
		
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(TimeUtil.timeInMillis(endTimestamp));
		
		String startText = AlbumUtils.startDate(start, end);
		String endText = AlbumUtils.endDate(start, end);
		// A single day shows just the end text, with no range.
		if (startText == null)
			return endText;
		else
			return startText + " - " + endText;
	}
	
	public static String getSelectionCountLabel(int selectionCount) {
		String rval;
		
		// Zero or negative counts ask the user to select photos instead of showing a count.
		if (selectionCount <= 0)
			rval = CaptureStrings.getString("Album_SelectPhotos");
		else
			rval = CaptureStrings.getMaybePlural(selectionCount, "Generic_One_Item_Selected", "Generic_Items_Selected");
		
		return rval;
	}
	
	public static String getLoveLabelText(ReactionStatus reactStatus) {
		String rval = null;
		
		// A count of zero or less leaves the label null, so callers must handle a missing label.
		if (reactStatus.reactionCount == 1) {
			if (reactStatus.haveReacted)
				rval = CaptureStrings.getString("Album_Love_YouLoveThis");
			else
				rval = CaptureStrings.formatString("Album_Love_OneLovesThis");
		}
		else if (reactStatus.reactionCount > 1)
			rval = CaptureStrings.formatString("Album_Love_OthersLoveThis", reactStatus.reactionCount);
		
		return rval;
	}
	
	//region Private Machinery
	private static Formats formats;
	
	private static class Formats {
		private final Locale locale;
		
		private final DateFormat day;
		private final DateFormat month;
		private final DateFormat year;
		
		private Formats(Locale locale, DateFormat day, DateFormat month, DateFormat year) {
			this.locale = locale;
			
			this.day = day;
			this.month = month;
			this.year = year;
		}
		
		private static void update(Locale locale) {
			// Locales are compared by identity, so only the same Locale instance reuses the cached
			// formats; any other instance rebuilds all three.
			if (formats != null && formats.locale == locale) {
				return;
			}
			
			formats = new Formats(locale, //
				new SimpleDateFormat("d", locale), //
				new SimpleDateFormat("d MMM", locale), //
				new SimpleDateFormat("d MMM yyyy", locale));
		}
	}
	
	//endregion
	
	/** Where the files being added to an album were selected from */
	public enum Source {TIMELINE, ALBUM, MEMORIES, COLLECTION}
	
	public static boolean isEmptyMainUserName(long ownerId, String userName) {
		// Assumes a non-null userName; only the owner id 3 with a blank name counts as empty.
		return ownerId == 3L && userName.trim().length() <= 0;
	}
	
	public static void onAlbumSelectedResult(UndoService.AddFilesSet result, int ignoredCount, int selectionId, //
		StateStore store, Analytics analytics, //
		SnackbarBinder container, Source source, boolean includeSelectedUsers) {
		int addedAmount = result.objectIds.size();
		
		// A cancelled result logs the cancel event for its source and returns before any message
		// or snackbar is shown.
		if (result.isCancelled()) {
			switch (source) {
				case TIMELINE:
					analytics.backend().timelineSelectionAddToAlbumCancel(addedAmount);
					break;
				case ALBUM:
					analytics.backend().albumSelectionAddToAlbumCancel(addedAmount);
					break;
				case MEMORIES:
					analytics.backend().instantsSelectionAddToAlbumCancel(addedAmount);
					break;
				case COLLECTION:
					analytics.backend().collectionSelectionAddToAlbumCancel(addedAmount);
					break;
			}
			
			Logger.error("No files were selected!");
			return;
		}
		
		String msg;
		// A single added file always gets the single-file message, even if some were ignored; the
		// ignored count only appears when more than one was added.
		if (addedAmount == 1) {
			msg = CaptureStrings.getString("ShareDialog_AddedResult_SingleAdded");
		}
		else if (ignoredCount > 0) {
			msg = CaptureStrings.formatString("ShareDialog_AddedResult_SomeAdded", addedAmount, ignoredCount);
		}
		else {
			msg = CaptureStrings.formatString("ShareDialog_AddedResult_AllAdded", addedAmount);
		}
		
		// The callback runs after the snackbar: true records the finish events, false means the
		// add was undone.
		container.showUndoSnackbar(result, msg, isOk -> {
			if (isOk) {
				switch (source) {
					case TIMELINE:
						analytics.backend().timelineSelectionAddToAlbumFinish(addedAmount);
						analytics.addPhotosToAlbum(includeSelectedUsers);
						break;
					case ALBUM:
						analytics.backend().albumSelectionAddToAlbumFinish(addedAmount);
						analytics.addPhotosToAlbumFromAlbum(includeSelectedUsers);
						break;
					case MEMORIES:
						analytics.backend().instantsSelectionAddToAlbumFinish(addedAmount);
						analytics.instantsAddedPhotosToAlbum(includeSelectedUsers);
						break;
					case COLLECTION:
						analytics.backend().collectionSelectionAddToAlbumFinish(addedAmount);
						analytics.collectionAddedPhotosToAlbum(includeSelectedUsers);
						break;
				}
				return;
			}
			
			switch (source) {
				case TIMELINE:
					analytics.backend().timelineSelectionAddToAlbumCancel(addedAmount);
					break;
				case ALBUM:
					analytics.backend().albumSelectionAddToAlbumCancel(addedAmount);
					break;
				case MEMORIES:
					analytics.backend().instantsSelectionAddToAlbumCancel(addedAmount);
					break;
				case COLLECTION:
					analytics.backend().collectionSelectionAddToAlbumCancel(addedAmount);
					break;
			}
			
			Logger.info("Add to album aborted by user");
			// Undoing re-activates the original selection and re-adds the same object ids, so the
			// user gets back the files they had picked.
			long[] objectIdsLong = Longs.toArray(result.objectIds);
			store.dispatch(new SelectionState.SelectionAction.Activate(selectionId));
			store.dispatch(new SelectionState.SelectionAction.Add(selectionId, objectIdsLong));
		});
	}
}
