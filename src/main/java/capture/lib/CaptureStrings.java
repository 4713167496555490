/*
 * Holds the app's built-in English text table and resolves user-visible strings by key, giving a
 * platform delegate the first chance to supply a translated value. A static initializer fills one
 * map with the default text when the class is initialized, which happens before any of its static
 * methods can run. getString then rewrites keys ending in "Phone" for tablet and iPad devices,
 * asks the delegate, and falls back to the map. formatString, getMaybePlural and
 * getMaybeZeroOrPlural all resolve through getString, so they share its device routing and
 * fallback. The public static delegate must be assigned before the first lookup, because getString
 * dereferences it on every call.
 */
package capture.lib;

import capture.lib.platform.PlatformDelegate;

import java.util.HashMap;
import java.util.Locale;

/**
 * Declared abstract and given only static members, so all of its work goes through static methods
 * and static state; nothing in it depends on an instance.
 */
public abstract class CaptureStrings {
    /**
     * Supplies the device category, platform name, locale parts and translated overrides for every
     * lookup. It is a public mutable static with no default value, so it must be assigned before
     * the first getString or formatString call; while it is null those calls throw
     * NullPointerException. Reassigning it later switches all following lookups to the new source,
     * since nothing here caches its answers.
     */
    public static PlatformDelegate delegate;

    /**
     * Raw HashMap from key to English default text. The static initializer below fills it, and
     * after that the shown code only reads it, which is why getString casts the values to String.
     * A second put with an existing key would silently keep only the later text. HashMap iteration
     * order is unrelated to the order of the puts, so no code should walk the map expecting
     * entries in this sequence.
     */
    private static final HashMap defaultStrings = new HashMap();

    static {
        /**
         * Das Englisch-Strings hier dienem als Default
         */

        // App-globale Strings
        defaultStrings.put("AppTitle", "Capture");
        // The value ends in a comma and a space, so a caller can append a name directly: "Hi, "
        // followed by "Guest" gives "Hi, Guest" with no separator of its own.
        defaultStrings.put("Generic_Hi", "Hi, ");
        // Same English text as Photos_Filter_Videos further down, but a separate key, so a
        // translation can word the two places differently.
        defaultStrings.put("Generic_Videos", "Videos");

        // These three device words take part in key routing, not only display: getString reads
        // Generic_IPad and Generic_Tablet straight from this map, capitalizes them and swaps them
        // in for "Phone". Generic_Phone itself ends in "Phone", so on a device whose category is
        // not "Phone" and whose platform is not "iOS", a lookup of Generic_Phone becomes
        // Generic_Tablet and returns "tablet".
        defaultStrings.put("Generic_Phone", "phone");
        // capitalize("tablet") gives "Tablet", the suffix the tablet variants in this table use.
        // Editing this value therefore changes which keys getString asks for on tablets, and a
        // word that does not match those suffixes would send tablet lookups to keys that do not
        // exist, which return null.
        defaultStrings.put("Generic_Tablet", "tablet");
        // capitalize("iPad") gives "IPad", the suffix of the iPad variants below, and getString
        // uses it whenever the delegate reports the platform "iOS". As with Generic_Tablet,
        // changing this value changes key routing and not just wording.
        defaultStrings.put("Generic_IPad", "iPad");

        // Same text as GlobalStatus_TurnOn and Activity_BackgroundUploading_TurnOn, while
        // Activity_Upload_TurnOn capitalizes the second word; each is a distinct key and is
        // resolved on its own.
        defaultStrings.put("Generic_Turn_On", "Turn on");
        defaultStrings.put("Generic_Success", "Success");
        defaultStrings.put("Generic_Fail", "Fail");
        defaultStrings.put("Generic_Wifi", "Wifi");
        defaultStrings.put("Generic_Mobile", "Mobile");

        // Generic button words; Cards_Allow and PostLogin_FacialGroupingAllow_Button hold the same
        // "Allow" under their own keys, so changing this entry does not affect them.
        defaultStrings.put("Generic_Error", "Error");
        defaultStrings.put("Generic_Allow", "Allow");
        defaultStrings.put("Generic_DontAllow", "Don't allow");

        // Uses the {0} placeholder style of java.text.MessageFormat rather than a
        // java.util.Formatter specifier. formatString passes "{0}" through as literal text, so the
        // status code has to be substituted some other way, for example with MessageFormat.format.
        defaultStrings.put("Error_HttpStatus", "Something went wrong! Please close the app and try again. ({0})");
        // Fixed text with no specifiers; getString and formatString both return it unchanged.
        defaultStrings.put("Error_Connection", "Please check your internet connection and try again.");

        defaultStrings.put("Error_Unexpected", "Oops - something went wrong! Please try again.");
        // Title for the terminated-account case. The two messages that follow are alternative
        // bodies, one pointing to customer service and one to restoring the account; getString
        // does not choose between them, the caller names the key it needs.
        defaultStrings.put("Error_Deleted_User_Title", "The account has been terminated");
        defaultStrings.put("Error_Deleted_User_Message", "The account has been terminated by its user and is therefore no longer accessible. Please contact our customer service for questions or assistance.");
        defaultStrings.put("Error_Deleted_User_Restore_Message", "The account has been terminated by its user and is therefore no longer accessible. Please proceed to restore your account if you wish to keep using the service.");
        // Singular and plural pair shaped for getMaybePlural: a count of 1 returns "1 selected" as
        // stored, while 3 goes through String.format with "%d selected" and returns "3 selected".
        // A count of 0 also takes the plural branch and gives "0 selected".
        defaultStrings.put("Generic_One_Item_Selected", "1 selected");
        defaultStrings.put("Generic_Items_Selected", "%d selected");
        // Fixed filler text with no format specifiers, so formatting it with any arguments returns
        // it unchanged; java.util.Formatter ignores surplus arguments.
        defaultStrings.put("Generic_Placeholder_Long", "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed maximus ullamcorper consequat. Fusce elementum lorem id sem dictum, quis scelerisque leo mattis.");
        defaultStrings.put("Generic_Loading", "Loading...");
        defaultStrings.put("Generic_More", "More");
        defaultStrings.put("Generic_Close", "Close");
        defaultStrings.put("Generic_And", "and");
        defaultStrings.put("Generic_On", "On");
        defaultStrings.put("Generic_Off", "Off");
        defaultStrings.put("Generic_Ok", "OK");
        defaultStrings.put("Generic_Add", "Add");
        defaultStrings.put("Generic_Delete", "Delete");
        defaultStrings.put("Generic_Send", "Send");
        defaultStrings.put("Generic_Share", "Share");
        defaultStrings.put("Generic_Cancel", "Cancel");
        defaultStrings.put("Generic_Clear", "Clear");
        defaultStrings.put("Generic_Refresh", "Refresh");
        defaultStrings.put("Generic_SelectAll", "Select all");
        defaultStrings.put("Generic_DeselectAll", "Deselect all");
        // Looked up by key only, so callers of Generic_SelectNone receive the text "Clear all"
        // that is stored here.
        defaultStrings.put("Generic_SelectNone", "Clear all");
        // Generic_NoInternet further down holds different wording for a similar case; the two keys
        // are independent.
        defaultStrings.put("Generic_NoNetwork", "No network connection");
        defaultStrings.put("Generic_Edit", "Edit");
        // Plain sentence with no specifiers; the leading "I" is part of the stored text.
        defaultStrings.put("Generic_DoItLater","I will do it later");
        defaultStrings.put("Generic_AddPhotos","Add photos");
        defaultStrings.put("Generic_Below", "Below");
        defaultStrings.put("Generic_Above", "Above");
        defaultStrings.put("Generic_Filename","File name");
        defaultStrings.put("Generic_Date","Date");
        defaultStrings.put("Generic_Select","Select");
        // Navigation action labels; they are plain text and carry no format specifiers.
        defaultStrings.put("Generic_Action_Next", "Next");
        defaultStrings.put("Generic_Action_Back", "Back");
        defaultStrings.put("Generic_Action_Done", "Done");
        defaultStrings.put("Generic_Retry", "Retry");
        defaultStrings.put("Generic_Dismiss", "Dismiss");
        defaultStrings.put("Generic_Email", "Email");
        defaultStrings.put("Generic_Name", "Name");
        defaultStrings.put("Generic_Owner", "Owner");
        defaultStrings.put("Generic_Continue", "Continue");
        defaultStrings.put("Generic_Use", "Use");
        defaultStrings.put("Generic_Hide","Hide");
        // Same wording as Activity_Upload_NoSpace but without the <b> tags, so it suits views that
        // show text literally instead of parsing markup.
        defaultStrings.put("Generic_NoSpace", "You're out of storage in Capture");
        defaultStrings.put("Generic_PhotoWasRemoved", "Photo was removed");
        defaultStrings.put("Generic_VideoWasRemoved", "Video was removed");
        // The transient form ends with "Try again!", while the _PermanentError key below drops it;
        // the caller decides which failure kind applies and asks for that key.
        defaultStrings.put("Generic_CouldNotOpenAlbum", "Could not open album. Try again!");
        defaultStrings.put("Generic_CouldNotOpenAlbum_PermanentError", "Could not open album");
        // Complete sentence with no placeholder; the album name is not inserted here.
        defaultStrings.put("Generic_AlbumUnavailable", "This album no longer exists. It was probably deleted by the owner.");
        defaultStrings.put("Generic_CouldNotDownloadAlbum","Could not download album");
        defaultStrings.put("Generic_CouldNotDownloadSelectedAlbumItems","Could not download selected album items");
        defaultStrings.put("Generic_UnknownMediaTypeWasDeleted", "File was deleted");
        defaultStrings.put("Generic_Untitled", "Untitled");
        defaultStrings.put("Generic_SharePhoto", "Share photo");
        defaultStrings.put("Generic_ShareVideo", "Share video");
        defaultStrings.put("Generic_SharingFailed", "We are sorry. Sharing failed");
        defaultStrings.put("Generic_You", "you");
        defaultStrings.put("Generic_Undo","Undo");
        // Singular and plural texts without any specifier. Passed to getMaybePlural, a count of 2
        // goes through String.format, which ignores the unused argument and returns "Cards
        // dismissed" unchanged.
        defaultStrings.put("Generic_CardDismissed","Card dismissed");
        defaultStrings.put("Generic_CardsDismissed","Cards dismissed");
        // Distinct key from Generic_NoNetwork even though both describe a missing connection; each
        // is translated and looked up separately.
        defaultStrings.put("Generic_NoInternet", "No internet connection");
        // Plain sentence; the caller shows it instead of starting a share.
        defaultStrings.put("Generic_ShareNoNetwork", "Cannot share without internet access.");
        defaultStrings.put("Generic_Syncing","One moment...");
        defaultStrings.put("Generic_NotNow","Not now");
        defaultStrings.put("Generic_Skip","Skip");
        defaultStrings.put("Generic_Later", "Later");
        defaultStrings.put("Generic_GotIt", "Got it");
        // Titles for two share sheets: one for sharing a link and one for sharing the images
        // themselves.
        defaultStrings.put("Generic_NativeShareTitle","Share link to");
        defaultStrings.put("Generic_NativeShareDirectlyTitle","Share images to");
        // Progress and start messages for downloads, both without counts.
        defaultStrings.put("Generic_Downloading","Downloading");
        defaultStrings.put("Generic_Start_Downloading","Download started");
        // Includes the trailing space, so list-joining code needs no extra spacing: "A" + ", " +
        // "B" + the next entry + "C" gives "A, B and C".
        defaultStrings.put("Generic_Separator", ", ");
        // Padded with spaces on both sides, unlike Generic_And above, which holds "and" with no
        // spaces and needs them added by the caller.
        defaultStrings.put("Generic_Conjunction", " and ");
        defaultStrings.put("Generic_AccessDenied", "You don't have permission to see this");
        // Labels for sources a photo can be added from; Generic_AddPhotosFrom heads the list and
        // Generic_AddCameraFailed reports the camera path failing.
        defaultStrings.put("Generic_Camera", "Camera");
        defaultStrings.put("Generic_PhotosLibrary", "Photo Library");
        defaultStrings.put("Generic_Gallery", "Phone Gallery");
        defaultStrings.put("Generic_ExternalApp", "External App");
        defaultStrings.put("Generic_AddPhotosFrom","Add photos from");
        defaultStrings.put("Generic_AddCameraFailed", "Unable to add from camera");

        // Date-Time related
        defaultStrings.put("Generic_Time_AFewSecondsAgo", "a few seconds ago");
        // Relative-time phrases for a past timestamp, in unit pairs for getMaybePlural:
        // getMaybePlural(5, "Generic_Time_MinuteAgo", "Generic_Time_MinutesAgo") formats "%1$d
        // minutes ago" with 5 and returns "5 minutes ago". The %1$d conversion accepts the long
        // that getMaybePlural passes.
        defaultStrings.put("Generic_Time_MinuteAgo", "1 minute ago");
        defaultStrings.put("Generic_Time_MinutesAgo", "%1$d minutes ago");
        defaultStrings.put("Generic_Time_HourAgo", "1 hour ago");
        defaultStrings.put("Generic_Time_HoursAgo", "%1$d hours ago");
        defaultStrings.put("Generic_Time_DayAgo", "1 day ago");
        defaultStrings.put("Generic_Time_DaysAgo", "%1$d days ago");
        // Passes its single argument through: formatString("Generic_Time_OnDate", text) returns
        // exactly text. Generic_Time_Prepositioned_OnDate adds "on " in front, so the caller
        // chooses by whether the phrase follows other words.
        defaultStrings.put("Generic_Time_OnDate", "%1$s");

        // Separate keys with the same English text as the plain set except OnDate, so a delegate
        // translation can supply different wording for each set while the English fallback stays
        // the same.
        defaultStrings.put("Generic_Time_Prepositioned_AFewSecondsAgo", "a few seconds ago");
        defaultStrings.put("Generic_Time_Prepositioned_MinuteAgo", "1 minute ago");
        defaultStrings.put("Generic_Time_Prepositioned_MinutesAgo", "%1$d minutes ago");
        defaultStrings.put("Generic_Time_Prepositioned_HourAgo", "1 hour ago");
        defaultStrings.put("Generic_Time_Prepositioned_HoursAgo", "%1$d hours ago");
        defaultStrings.put("Generic_Time_Prepositioned_DayAgo", "1 day ago");
        defaultStrings.put("Generic_Time_Prepositioned_DaysAgo", "%1$d days ago");
        // Adds "on " before the argument: the text "Mon" becomes "on Mon", and inserted into the
        // %1$s of Activity_Upload_LatestUpload it reads "Last photo was backed up on Mon".
        defaultStrings.put("Generic_Time_Prepositioned_OnDate", "on %1$s");

        // Duration units without "ago", again as singular and plural pairs: getMaybePlural(3,
        // "Generic_Time_YearSingular", "Generic_Time_YearPlural") returns "3 years", and 0 gives
        // "0 years", because only exactly 1 selects the singular key.
        defaultStrings.put("Generic_Time_SecondSingular", "1 second");
        defaultStrings.put("Generic_Time_SecondPlural", "%1$d seconds");
        defaultStrings.put("Generic_Time_MinuteSingular", "1 minute");
        defaultStrings.put("Generic_Time_MinutePlural", "%1$d minutes");
        defaultStrings.put("Generic_Time_HourSingular", "1 hour");
        defaultStrings.put("Generic_Time_HourPlural", "%1$d hours");
        defaultStrings.put("Generic_Time_DaySingular", "1 day");
        defaultStrings.put("Generic_Time_DayPlural", "%1$d days");
        defaultStrings.put("Generic_Time_MonthSingular", "1 month");
        defaultStrings.put("Generic_Time_MonthPlural", "%1$d months");
        defaultStrings.put("Generic_Time_YearSingular", "1 year");
        defaultStrings.put("Generic_Time_YearPlural", "%1$d years");

        // Abbreviated weekday names under separate keys. The map keeps no order, so code that
        // needs them Monday-first must request the keys in that order rather than iterate the map.
        defaultStrings.put("Generic_Day_Mon", "Mon");
        defaultStrings.put("Generic_Day_Tue", "Tue");
        defaultStrings.put("Generic_Day_Wed", "Wed");
        defaultStrings.put("Generic_Day_Thu", "Thu");
        defaultStrings.put("Generic_Day_Fri", "Fri");
        defaultStrings.put("Generic_Day_Sat", "Sat");
        defaultStrings.put("Generic_Day_Sun", "Sun");
        // Capitalized fallback for a missing user name; Album_UnknownUser further down holds the
        // lowercase "unknown user" for use inside a sentence.
        defaultStrings.put("Generic_NoUserName", "Unknown user");
        // Plain Yes and No words; the editor keys pesdk_editor_button_closeEditorAlertConfirmation
        // and ...Cancelation hold the same texts separately.
        defaultStrings.put("Generic_Yes", "Yes");
        defaultStrings.put("Generic_No", "No");
        // Title and body for a feature not yet offered; neither contains specifiers.
        defaultStrings.put("Generic_UnavailableFeature", "Unavailable feature");
        defaultStrings.put("Generic_FeatureComingSoon", "This feature is coming soon.");
        // Labels for three special photo kinds; each is a fixed word and is never formatted.
        defaultStrings.put("Generic_LivePhoto", "Live Photo");
        defaultStrings.put("Generic_BurstPhoto", "Burst photo");
        defaultStrings.put("Generic_MotionPhoto", "Motion Photo");
        // Count pair for getMaybePlural: 1 returns "1 photo" as stored, and any other count,
        // including 0, is formatted into "%d photos", so 12 gives "12 photos".
        defaultStrings.put("Generic_CountSinglePhoto", "1 photo");
        defaultStrings.put("Generic_CountPhotos", "%d photos");
        defaultStrings.put("Generic_DeleteAll", "Delete all");
        // Takes the number of photos as its only, integral, argument:
        // formatString("Generic_DeletePhotos", 12) returns "This will delete 12 photos from
        // Capture. Are you sure you want to continue?". The all-photos message below has no
        // placeholder at all.
        defaultStrings.put("Generic_DeletePhotos", "This will delete %1$d photos from Capture. Are you sure you want to continue?");
        defaultStrings.put("Generic_DeleteAllPhotos", "This will delete all of your backed-up photos from Capture. Are you sure you want to continue?");
        // The key says Subscribe while the stored text is "Join"; callers receive "Join".
        defaultStrings.put("Generic_Subscribe", "Join");
        // Header pair where only the plural carries %1$d:
        // formatString("Generic_DeleteXItemsHeader", 4) yields "Delete 4 items".
        defaultStrings.put("Generic_DeleteOneItemHeader", "Delete item");
        defaultStrings.put("Generic_DeleteXItemsHeader", "Delete %1$d items");
        defaultStrings.put("Generic_DeleteItem", "Delete from Capture");
        // Device-specific trio. On a device whose category is not "Phone", getString rewrites the
        // Phone key to the Tablet key, or to the IPad key when the platform is "iOS", so callers
        // can always ask for the Phone form and get the right device word.
        defaultStrings.put("Generic_DeleteFromCaptureAndPhone", "Delete from Capture and from phone");
        defaultStrings.put("Generic_DeleteFromCaptureAndTablet", "Delete from Capture and from tablet");
        defaultStrings.put("Generic_DeleteFromCaptureAndIPad", "Delete from Capture and from iPad");
        // %1$d must receive an integral value such as an int or long; passing a String makes
        // String.format throw IllegalFormatConversionException.
        defaultStrings.put("Generic_DeleteFromCaptureAndDeviceConfirm", "These %1$d photos are not yet backed up in Capture. Deleting them cannot be undone. Are you sure you want to continue?");
        // Long fixed sentence with no specifiers; it names a settings screen in words only.
        defaultStrings.put("Generic_MobileDataSyncInfo", "Your photos are now being backed-up using mobile data. You can disable this and limit uploading to WiFi only in Capture Settings.");
        // Another Phone/Tablet/IPad trio resolved by getString's suffix rewrite.
        defaultStrings.put("Generic_SaveToPhone", "Save to phone");
        defaultStrings.put("Generic_SaveToTablet", "Save to tablet");
        defaultStrings.put("Generic_SaveToIPad", "Save to iPad");
        // Plain notice with no count; the number of pending items is not inserted.
        defaultStrings.put("Generic_SomeItemsStillUploading", "Some items are still uploading. This may take a while.");
        defaultStrings.put("Generic_PreparingToShare", "Preparing to share");
        // Label text only; it carries no identifier of the photo.
        defaultStrings.put("Generic_ShowPhotoInTimeline", "Show this photo in Capture photos");
        defaultStrings.put("Generic_GoToSettings", "Go to Settings");

        // Capture-Web Strings
        defaultStrings.put("CaptureWeb_Trash","Recently Deleted");

        // Timeline Strings
        defaultStrings.put("Photos_SelectPhotos", "Select photos");
        // Count pair: getMaybePlural(1, ...) returns "Adding one photo", and 7 gives "Adding 7
        // photos" through the %d in the plural.
        defaultStrings.put("Photos_AddedSinglePhotoMessage", "Adding one photo");
        defaultStrings.put("Photos_AddedPhotosMessage", "Adding %d photos");
        // Partial failure notice without a count of the failed photos.
        defaultStrings.put("Photos_AddPhotosFailed", "Failed to add some photos");
        // Layout header with its two options, Month and Day, under separate keys.
        defaultStrings.put("Photos_Layout","Layout");
        defaultStrings.put("Photos_Layout_Month","Month");
        defaultStrings.put("Photos_Layout_Day", "Day");
        // Filter header and options; Photos_Filter_Videos repeats the text of Generic_Videos under
        // its own key.
        defaultStrings.put("Photos_Filter_Header", "Show");
        defaultStrings.put("Photos_Filter_All", "Everything");
        defaultStrings.put("Photos_Filter_Photos", "Photos");
        defaultStrings.put("Photos_Filter_Videos", "Videos");
        defaultStrings.put("Photos_Filter_Screenshots","Screenshots");
        defaultStrings.put("Photos_Filter_Favorites","Favorites");
        defaultStrings.put("Photos_Filter_Recents","Recents");
        // The day counts are part of the literal wording; nothing in this class computes those
        // ranges.
        defaultStrings.put("Photos_Filter_Recent_Today","Added Today");
        defaultStrings.put("Photos_Filter_Recent_7days","Added last 7 days");
        defaultStrings.put("Photos_Filter_Recent_30days","Added last 30 days");
        // Three empty-state texts: no backups at all, no match for the active filter, and no
        // favorites. The caller decides which state applies and asks for that key.
        defaultStrings.put("Photos_EmptyMessage", "You have no photos backed up in Capture yet.");
        defaultStrings.put("Photos_EmptyFilterMessage", "Nothing to show here yet, try another filter");
        defaultStrings.put("Photos_EmptyFavoritesFilterMessage", "You have no favorite photos yet. To mark a photo as favorite, open it in full screen view and tap the favorite button at the bottom of the screen");
        // Read-only-user texts: a heading, a description and a button label. The description is
        // shared word for word with Albums_ReadOnlyDescription under a separate key.
        defaultStrings.put("Photos_ReadOnlyUser_Heading", "A Capture subscription is required to back up photos.");
        defaultStrings.put("Photos_ReadOnlyUser_Description", "See our subscription plans and start your free trial today!");
        defaultStrings.put("Photos_ReadOnlyUser_SeeSubscriptions", "See subscriptions");
        defaultStrings.put("Photos_NotYetDownsynced", "Your photos will appear here in a moment");
        // Action labels for a selection; Photos_Delete_Selection holds the same text as
        // Generic_DeleteItem.
        defaultStrings.put("Photos_AddToAlbum", "Add to album");
        defaultStrings.put("Photos_Delete_Selection", "Delete from Capture");
        // Header trio for the not-enough-space download error, routed by the trailing Phone like
        // the message trio that follows.
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceHeaderPhone", "Not enough space on your phone!");
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceHeaderTablet", "Not enough space on your tablet!");
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceHeaderIPad", "Not enough space on your iPad!");
        // Takes two strings, the selection size first and the free space second, and contains a
        // literal newline: formatString with "2.1 GB" and "800 MB" gives "...selection of 2.1 GB
        // can't fit on your phone, which has only 800 MB free space left." followed by a line
        // break and the advice. The sizes arrive already formatted as text.
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceMessagePhone", "We're sorry, but the current selection of %1$s can't fit on your phone, which has only %2$s free space left.\nPlease select fewer items, or remove files from your phone.");
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceMessageTablet", "We're sorry, but the current selection of %1$s can't fit on your tablet, which has only %2$s free space left.\nPlease select fewer items, or remove files from your tablet.");
        defaultStrings.put("Photos_DownloadError_NotEnoughSpaceMessageIPad", "We're sorry, but the current selection of %1$s can't fit on your iPad, which has only %2$s free space left.\nPlease select fewer items, or remove files from your iPad.");
        // Fixed sentence; the text itself contains no connection state.
        defaultStrings.put("Photos_DownloadError_NoNetworkMessage", "Downloads will start when you re-connect.");
        // Appends ", and more" to one string argument, so "Beach" becomes "Beach, and more".
        defaultStrings.put("Photos_Header_AndMore","%1$s, and more");
        // The CDATA wrapper and the anchor tag are part of the stored text, so getString returns
        // them verbatim and the consuming view has to handle that markup. %1$s sits inside the
        // href attribute, so formatString writes its argument as the link target.
        defaultStrings.put("Photos_Search_Objection", "<![CDATA[Search is unavailable because you have objected to image content categorisation in the <a href=\"%1$s\">privacy settings</a>.]]>");
        // The same question is stored again as SearchLip_Notice_Heading and
        // SearchLip_Tooltip_Heading; each key resolves independently.
        defaultStrings.put("Photos_Tooltip_Search_Header","Need help finding a photo?");
        defaultStrings.put("Photos_Tooltip_Search_Description","Tap the new search button to search for people, places and favorites.");

        // Count pair with %d in the plural: getMaybePlural(2, "Timeline_Deleted_One_Photo",
        // "Timeline_Deleted_x_Photos") returns "Deleted 2 photos".
        defaultStrings.put("Timeline_Deleted_x_Photos", "Deleted %d photos");
        defaultStrings.put("Timeline_Deleted_One_Photo", "Deleted one photo");

        // Album Strings
        defaultStrings.put("Albums_OrganizeInAlbumsHint", "Organise your photos in albums, which you can view privately or share with friends and family.");
        // Album-list empty texts; private and shared lists each have their own message, and the
        // hint line before them is shared.
        defaultStrings.put("Albums_NoPrivateAlbums", "You do not have any Private albums yet.");
        defaultStrings.put("Albums_NoSharedAlbums", "You do not have any Shared albums yet.");
        // Shown text for the album list that matches Photos_NotYetDownsynced for the photo list.
        defaultStrings.put("Albums_NotYetDownsynced", "Your albums will appear here in a moment");
        // Tooltip header and description pairs; the sort tooltip lists the same three orderings
        // that the AlbumList_Sorting keys label.
        defaultStrings.put("Albums_Tooltip_AddNewAlbum_Header","Create new album");
        defaultStrings.put("Albums_Tooltip_AddNewAlbum_Description","Create a Private album or a Shared album that can be shared with friends or family.");
        defaultStrings.put("Albums_Tooltip_SortAlbums_Header", "Sort albums");
        defaultStrings.put("Albums_Tooltip_SortAlbums_Description", "Sort albums by recent activity, date created or album title.");
        // Placeholder inside the search field; the no-result text below takes the typed term.
        defaultStrings.put("Albums_SearchBar_Placeholder", "Search for album");
        // Wraps the search term in <b> tags between typographic quotes. String.format inserts the
        // argument as is, so markup characters typed into the search reach the view unescaped;
        // "Trip" gives "No results for “<b>Trip</b>”. Try searching for another album."
        defaultStrings.put("Albums_Search_NoResult", "No results for “<b>%1$s</b>”. Try searching for another album.");
        // Read-only texts for albums; the description repeats Photos_ReadOnlyUser_Description
        // under its own key.
        defaultStrings.put("Albums_ReadOnlyHeading", "A Capture subscription is required to create albums.");
        defaultStrings.put("Albums_ReadOnlyDescription", "See our subscription plans and start your free trial today!");
        // Generic
        defaultStrings.put("Main_Photos", "Photos");
        // Main navigation labels; Main_Updates and Me_Heading_Updates share their English text but
        // are separate keys.
        defaultStrings.put("Main_Updates", "Updates");
        defaultStrings.put("Main_Albums", "Albums");
        defaultStrings.put("Main_Me", "Me");
        defaultStrings.put("Main_Welcome","Welcome");

        // Account Strings
        defaultStrings.put("Account_SelectProfilePhoto", "Select profile photo");
        // Account texts for picking and confirming profile and cover photos;
        // Album_CoverPhotoChanged holds the same confirmation under a separate key.
        defaultStrings.put("Account_SelectCoverPhoto", "Select cover photo");
        defaultStrings.put("Account_ProfilePhotoChanged", "Profile photo changed");
        defaultStrings.put("Account_CoverPhotoChanged", "Cover photo changed");
        // Prompt without a placeholder; the name itself is not inserted.
        defaultStrings.put("Account_Profile_SetName", "Set your name");

        // Title and confirmation header carry the same text under distinct keys, so a translation
        // can vary them independently.
        defaultStrings.put("LogOut_Title", "Log out");
        defaultStrings.put("LogOut_Confirm_Header", "Log out");
        defaultStrings.put("LogOut_Confirm_Text", "Are you sure you want to log out of Capture?");

        //Settings Strings
        defaultStrings.put("Settings_Title","Settings");
        // Settings labels; the storage lines below insert amounts supplied by the caller.
        defaultStrings.put("Settings_BuyMoreSpace", "Buy more storage");
        // %% is the Formatter escape for a literal percent sign, so
        // formatString("Settings_ManageStorageUsed", "1 GB", "5 GB", "20") returns "1 GB of 5 GB
        // used (20%)". Read through getString alone the text still shows "%%". All three
        // conversions are %s, so the percentage can be passed as a number or as text.
        defaultStrings.put("Settings_ManageStorageUsed", "%1$s of %2$s used (%3$s%%)");
        // One %1$s for the amount used: "3 GB" gives "Unlimited storage, 3 GB used".
        defaultStrings.put("Settings_ManageStorageUsedUnlimited", "Unlimited storage, %1$s used");

        // Backup settings headers and descriptions; photos and videos each have their own
        // mobile-data header.
        defaultStrings.put("Settings_UploadPhotosAndVideosHeader", "Back up photos and videos");
        defaultStrings.put("Settings_UploadAllPhotosHeader", "Back up all my photos");
        defaultStrings.put("Settings_UploadNotificationHeader", "Upload notifications");
        defaultStrings.put("Settings_UseMobileDataHeader", "Use mobile data for backups");
        defaultStrings.put("Settings_UseMobileDataDescription", "Back up your photos and videos when WiFi is not available.");
        defaultStrings.put("Settings_UseMobileDataPhotosHeader", "Use mobile data to back up photos");
        defaultStrings.put("Settings_UseMobileDataVideosHeader","Use mobile data to back up videos");
        // Header and text trios for freeing device space; the Phone keys are the ones callers
        // name, and getString rewrites them on tablets and iPads.
        defaultStrings.put("Settings_FreeUpSpaceHeaderPhone", "Free up space on your phone");
        defaultStrings.put("Settings_FreeUpSpaceHeaderTablet", "Free up space on your tablet");
        defaultStrings.put("Settings_FreeUpSpaceHeaderIPad", "Free up space on your iPad");
        defaultStrings.put("Settings_FreeUpSpaceTextPhone", "Find photos and videos which are already backed up in Capture, and remove them from your phone");
        defaultStrings.put("Settings_FreeUpSpaceTextTablet", "Find photos and videos which are already backed up in Capture, and remove them from your tablet");
        defaultStrings.put("Settings_FreeUpSpaceTextIPad", "Find photos and videos which are already backed up in Capture, and remove them from your iPad");
        // The day count is part of the literal description; nothing in this class derives it or
        // ties it to a setting.
        defaultStrings.put("Settings_RecentlyDeleted_Header", "Recently deleted");
        defaultStrings.put("Settings_RecentlyDeleted_Description", "Photos and albums are accessible for 90 days before permanent deletion");
        // Beta-program header and the two states shown beneath it, activated and not registered.
        defaultStrings.put("Settings_BetaHeader","Capture beta program");
        defaultStrings.put("Settings_BetaDescriptionActivated","Activated");
        defaultStrings.put("Settings_BetaDescriptionDeactivated","You are not registered as a beta user");

        // Beta explanation page texts; the numbered Body keys are separate paragraphs that the
        // caller arranges.
        defaultStrings.put("Settings_Beta_ActivateBetaProgram", "Activate Capture beta program");
        defaultStrings.put("Settings_Beta_LearnMore","Learn more about Capture beta program");
        defaultStrings.put("Settings_Beta_ExplanationTitle", "What does this mean for you?");
        defaultStrings.put("Settings_Beta_Body1", "As a beta user, you will gain access to new features before everyone else, and have the opportunity to affect the way Capture app develops. &#x1f603;");
        defaultStrings.put("Settings_Beta_Body2", "You will continue using the app as usual");
        defaultStrings.put("Settings_Beta_Body3", "Once in a while we may ask you for your opinion on the new features");
        defaultStrings.put("Settings_Beta_Body4", "In order to optimise our new features, Capture will process your photos a bit differently. But don't worry:");
        defaultStrings.put("Settings_Beta_Body5", "They will never be shared with anyone");
        defaultStrings.put("Settings_Beta_Body6", "Nobody will gain access to your photos");
        // Ends with another numeric character reference, with the same rendering rule as
        // Settings_Beta_Body1.
        defaultStrings.put("Settings_Beta_Body7", "This will serve to provide our users with simpler and more efficient ways to organise their photos. &#x1f60a;");

        // Linking texts whose keys contain Coffer; the key names stay fixed while the app name
        // shown to users exists only in the values, so renaming that app means editing values, not
        // keys.
        defaultStrings.put("Settings_LinkWithCofferHeader", "Link Capture with Orden");
        defaultStrings.put("Settings_LinkWithCofferDescription", "Link your Capture account to use with Orden app");
        defaultStrings.put("Settings_ConfirmLinkWithCofferHeader", "Link Capture to Orden?");
        // Ends with a colon because the account identifier is shown after it by the caller.
        defaultStrings.put("Settings_ConfirmLinkWithCofferDescription", "Orden account for:");
        defaultStrings.put("Settings_ConfirmationLinkWithCoffer", "Your Capture and Orden accounts have been linked successfully. You’re now ready to copy photos to Orden app.");
        defaultStrings.put("Settings_UnlinkFromCofferHeader", "Linked with Orden app");
        defaultStrings.put("Settings_UnlinkFromCofferDescription", "Unlink your Capture and Orden accounts");
        // Title and description for the unlinked confirmation; neither takes arguments.
        defaultStrings.put("Settings_ConfirmationUnlinkFromCofferTitle", "Accounts unlinked");
        defaultStrings.put("Settings_ConfirmationUnlinkFromCofferDescription", "Your Capture and Orden accounts have been unlinked.");
        // Header and description for copying photos to the linked app; the Coffer_Move keys at the
        // end of the table hold the flow that follows.
        defaultStrings.put("Settings_MoveToCofferHeader", "Copy to Orden app");
        defaultStrings.put("Settings_MoveToCofferDescription", "Move important photos to a higher level of security");

        // Labels for the about section; the version values themselves are not part of these texts.
        defaultStrings.put("Settings_LicensesHeader", "Licenses");
        // Expects one integral argument for the year through %1$d; a String argument raises
        // IllegalFormatConversionException. The text after the year is fixed.
        defaultStrings.put("Settings_About_Copyright", "©%1$d Northwind Studio");
        defaultStrings.put("Settings_ClientVersion", "Client version");
        defaultStrings.put("Settings_ServerVersion", "Server version");
        defaultStrings.put("Settings_About_CaptureTermsOfService", "Capture Terms of Service");
        // Privacy, about and help labels; the help entries pair a header with a description.
        defaultStrings.put("Settings_Privacy", "Privacy");
        defaultStrings.put("Settings_About", "About Capture");
        defaultStrings.put("Settings_HelpAndSupport", "Help and Support");
        defaultStrings.put("Settings_Help_FeedbackHeader", "Send Feedback");
        // Plain text containing an apostrophe; no specifiers.
        defaultStrings.put("Settings_Help_FeedbackDescription", "Have you encountered a bug or got an idea which will make Capture better? Don't be a stranger! Let us know.");
        defaultStrings.put("Settings_Help_CustomerSupportHeader", "Frequently Asked Questions");
        defaultStrings.put("Settings_Help_CustomerSupportDescription", "Check our knowledge base for tips on usage, features, etc.");
        defaultStrings.put("Settings_Help_ContactSupportHeader", "Contact Support");
        defaultStrings.put("Settings_Help_ContactSupportDescription", "For urgent issues, technical problems or questions about your account contact our customer service");
        defaultStrings.put("Settings_ReleaseNotes","Release Notes");
        // Header and short description for background uploading; the longer texts follow.
        defaultStrings.put("Settings_LocationBasedUploadHeader", "Location Based Uploading");
        defaultStrings.put("Settings_LocationBasedUploadDescription", "Enable Capture to back up your photos while running in the background.");
        defaultStrings.put("Settings_LocationBasedUpload_LearnMoreHeading", "What is Location based uploading?");
        // Built from several string literals joined with +, which the compiler folds into one
        // constant, so the stored value is a single HTML string of five <p> paragraphs with no
        // separators between them.
        defaultStrings.put("Settings_LocationBasedUpload_LearnMoreMessage", "<p>Location based uploading enables Capture to automatically back up new photos and videos while running in the background, even if you don’t open Capture for a while.</p>" +
                "<p>It is triggered by location changes and WiFi connectivity, e.g., when you arrive at home or at work. For this to happen you must allow Capture access to the location of your phone.</p>" +
                "<p>It may slightly increase battery usage, but will ensure continuous and reliable backup of your photos.</p>" +
                "<p>Your location will only be used to trigger backups, and will never be stored or shared with anyone.</p>" +
                "<p>Enable Location Based Uploading in Capture settings on your phone. Please select Location, and set to Always.</p>");
        // Shorter explanation as a Phone/Tablet/IPad trio; only the device word inside the second
        // paragraph differs between the three values.
        defaultStrings.put("Settings_LocationBasedUpload_ShorterLearnMoreTextPhone", "<p>Location based uploading enables Capture to automatically back up new photos and videos, even if you don't open Capture for a while.</p>" +
                "<p>It is based on location changes, so you must allow Capture access to the location of your phone. It may slightly increase battery usage, but will ensure continuous and reliable backup of your photos.</p>" +
                "<p>Your location will never be collected, stored or shared with anyone.</p>");
        // Tablet value of the trio; getString reaches it when a Phone key is rewritten on a
        // non-iOS device.
        defaultStrings.put("Settings_LocationBasedUpload_ShorterLearnMoreTextTablet", "<p>Location based uploading enables Capture to automatically back up new photos and videos, even if you don't open Capture for a while.</p>" +
                "<p>It is based on location changes, so you must allow Capture access to the location of your tablet. It may slightly increase battery usage, but will ensure continuous and reliable backup of your photos.</p>" +
                "<p>Your location will never be collected, stored or shared with anyone.</p>");
        // iPad value of the trio; reached only when the delegate reports the platform as exactly
        // "iOS".
        defaultStrings.put("Settings_LocationBasedUpload_ShorterLearnMoreTextIPad", "<p>Location based uploading enables Capture to automatically back up new photos and videos, even if you don't open Capture for a while.</p>" +
                "<p>It is based on location changes, so you must allow Capture access to the location of your iPad. It may slightly increase battery usage, but will ensure continuous and reliable backup of your photos.</p>" +
                "<p>Your location will never be collected, stored or shared with anyone.</p>");
        // Redirect notice trio resolved through the Phone suffix; each value is two <p>
        // paragraphs.
        defaultStrings.put("Settings_LocationBasedUploadRedirectPhone", "<p>Your location will only be used to trigger backups, and will never be stored or shared with anyone.</p>" +
                "<p>You will be taken to Capture settings on your phone. Please select Location, and set to Always.</p>");
        defaultStrings.put("Settings_LocationBasedUploadRedirectTablet", "<p>Your location will only be used to trigger backups, and will never be stored or shared with anyone.</p>" +
                "<p>You will be taken to Capture settings on your tablet. Please select Location, and set to Always.</p>");
        defaultStrings.put("Settings_LocationBasedUploadRedirectIPad", "<p>Your location will only be used to trigger backups, and will never be stored or shared with anyone.</p>" +
                "<p>You will be taken to Capture settings on your iPad. Please select Location, and set to Always.</p>");
        // Button label matching the setting named in the redirect texts above.
        defaultStrings.put("Settings_LocationBasedUploadRedirect_Action", "Set to Always");
        // Plain instruction shown before a system prompt; it contains no markup.
        defaultStrings.put("Settings_LocationBasedUploadRequestPrimer", "In the next screen, please choose Always Allow in order to enable background uploading.");
        // Notification permission header and description; the redirect trio follows.
        defaultStrings.put("Settings_NotificationPermissionHeader", "Allow notifications");
        defaultStrings.put("Settings_NotificationPermissionDescription", "Get notified when others add photos to your albums, or comment on your photos!");
        // The \" escapes put literal double quotes around the setting name in the stored text.
        defaultStrings.put("Settings_NotificationPermissionRedirectPhone", "You will be taken to Capture settings on your phone. Please select \"Allow notifications\" in order to turn on notifications from Capture.");
        defaultStrings.put("Settings_NotificationPermissionRedirectTablet", "You will be taken to Capture settings on your tablet. Please select \"Allow notifications\" in order to turn on notifications from Capture.");
        defaultStrings.put("Settings_NotificationPermissionRedirectIPad", "You will be taken to Capture settings on your iPad. Please select \"Allow notifications\" in order to turn on notifications from Capture.");
        // The description and the Info key hold the same sentence under separate keys; only the
        // header differs.
        defaultStrings.put("Settings_DeviceFoldersHeader", "Device folders");
        defaultStrings.put("Settings_DeviceFoldersDescription", "Select which folders you would like to back up in Capture");
        defaultStrings.put("Settings_DeviceFolders_Info", "Select which folders you would like to back up in Capture");
        // %1$d takes the count of items already backed up from the folder; the Confirm and Abort
        // keys below label the two answers.
        defaultStrings.put("Settings_DeviceFolders_DeleteFolder", "This folder contains %1$d photos/videos already safely backed up in Capture. Do you want to delete them from Capture?");
        defaultStrings.put("Settings_DeviceFolders_DeleteFolder_Confirm", "Delete");
        defaultStrings.put("Settings_DeviceFolders_DeleteFolder_Abort", "Keep them safe");
        // Title, message and button for the case where the camera folder cannot be switched off on
        // its own.
        defaultStrings.put("Settings_DeviceFolders_DisableCameraFolder_Title", "Turn off camera folder back up");
        defaultStrings.put("Settings_DeviceFolders_DisableCameraFolder_Message", "To turn off camera folder back up, you have to disable back up of photos and videos in Capture settings");
        defaultStrings.put("Settings_DeviceFolders_DisableCameraFolder_Confirm", "Okay");
        // Privacy settings header with no description.
        defaultStrings.put("Settings_Privacy_Settings_Header", "Privacy settings");
        // Account identity header, label and clipboard notices; the header and the plain label
        // hold the same text under separate keys, and the two clipboard notices confirm which
        // value was copied.
        defaultStrings.put("Settings_TelenorID_Header", "Telenor ID");
        defaultStrings.put("Settings_TelenorID_Description", "Profile information, login methods, apps and services.");
        // Label keys for the two identity values; the trailing space inside the call is outside
        // the string and does not change the text.
        defaultStrings.put("Settings_TelenorID", "Telenor ID" );
        defaultStrings.put("Settings_EMail", "E-mail" );
        defaultStrings.put("Settings_TelenorID_Clipboard", "Telenor ID has been copied to the clipboard.");
        defaultStrings.put("Settings_Email_Clipboard", "The e-mail has been copied to the clipboard.");
        // Header shared by the permission texts that follow.
        defaultStrings.put("Settings_Permanent_Permission_Header", "Keep using Capture");

        // Manufacturer- and OS-version-specific variants of one instruction. getString never
        // chooses among them, since it rewrites only "Phone", so the caller builds or picks the
        // full key; the _Default entry gives the generic wording.
        defaultStrings.put("Settings_Permanent_Permission_Description_Samsung", "For Capture to continue backing up your photos, go to your phone settings for Capture app and disable the option “Remove permissions if app is unused”");
        // Variant wording for one device family and OS version; it differs from the others only in
        // the option name quoted.
        defaultStrings.put("Settings_Permanent_Permission_Description_Sony_Android12", "For Capture to continue backing up your photos, go to your phone settings for Capture app and disable the option “Remove permissions and free up space”.");
        defaultStrings.put("Settings_Permanent_Permission_Description_Sony_Android13", "For Capture to continue backing up your photos, go to your phone settings for Capture app and disable the option “Pause app activity if unused”");
        // Generic wording with no quoted option name, for devices not covered by a specific key.
        defaultStrings.put("Settings_Permanent_Permission_Description_Default", "For Capture to continue backing up your photos, go to your phone settings for Capture app and disable the option to remove permissions for unused apps");

        // Learn-more variants follow the same suffix scheme as the descriptions; each contains a
        // \n that separates the warning from the instruction.
        defaultStrings.put("Settings_Permanent_Permission_Learn_More_Samsung","If you don’t open Capture for a while, your phone may disable it from backing up your photos.\n" +
                "To avoid this, go to your phone settings, and disable the option to “Remove permissions if app is unused” in the Privacy section.");
        // Same two-line layout as the variant above, with a different quoted option and section
        // name.
        defaultStrings.put("Settings_Permanent_Permission_Learn_More_Sony_Android12","If you don’t open Capture for a while, your phone may disable it from backing up your photos.\n" +
                "To avoid this, go to your photo settings, and disable the option to “Remove permissions and free up space” in the Unused apps section.");
        // Same layout; the quoted option matches the corresponding _Description key.
        defaultStrings.put("Settings_Permanent_Permission_Learn_More_Sony_Android13","If you don’t open Capture for a while, your phone may disable it from backing up your photos.\n" +
                "To avoid this, go to your phone settings, and disable the option to “Pause app activity if unused” in the Unused apps section.");
        // Generic learn-more text for devices without a specific variant.
        defaultStrings.put("Settings_Permanent_Permission_Learn_More_Default","If you don’t open Capture for a while, your phone may disable it from backing up your photos.\n" +
                "To avoid this, go to your phone settings, and disable the option to remove permissions for unused apps.");

        // Confirmation question for linking; it takes no arguments.
        defaultStrings.put("Settings_Coffer_LinkAccountConfirmation", "Link your Capture account with your Orden account?");
        defaultStrings.put("Settings_Coffer_UnlinkAccountConfirmationHeader", "Unlink from Orden app");
        // %s takes the linked account identifier, framed by the two \n\n pairs, so the identifier
        // appears on its own line: formatString with "name@mail" puts that text alone between the
        // blank lines.
        defaultStrings.put("Settings_Coffer_UnlinkAccountConfirmationDescription", "Capture is linked with this Orden account:\n\n%s\n\nIf you unlink from Orden, you will no longer be able to copy photos from Capture to Orden.");
        // Action and error labels for linking and unlinking.
        defaultStrings.put("Settings_Coffer_LinkAction", "Link");
        defaultStrings.put("Settings_Coffer_UnlinkAction", "Unlink");
        defaultStrings.put("Settings_Coffer_LinkError", "Failed to link with Orden");
        defaultStrings.put("Settings_Coffer_UnlinkError", "Failed to unlink from Orden");
        // Separate error for the already-linked case, so the caller can tell it apart from a
        // general link failure.
        defaultStrings.put("Settings_Coffer_AlreadyLinkedError", "Already linked with Orden");

        // Free Up Space View
        defaultStrings.put("FreeUpSpace_Header", "Free Up Space");
        // Free-up-space screen titles for the overview, the review and the finished state.
        defaultStrings.put("FreeUpSpace_ReviewHeader", "Free Up Space review");
        defaultStrings.put("FreeUpSpace_SuccessHeader","Free Up Space done!");
        // Progress text while backed-up items are being searched for.
        defaultStrings.put("FreeUpSpace_FindingItems","Finding items which are already backed up in Capture");
        // No-items trio routed by the trailing Phone.
        defaultStrings.put("FreeUpSpace_NoItemsFoundPhone","Try again later when more photos and videos are uploaded from your phone to Capture.");
        defaultStrings.put("FreeUpSpace_NoItemsFoundTablet","Try again later when more photos and videos are uploaded from your tablet to Capture.");
        defaultStrings.put("FreeUpSpace_NoItemsFoundIPad","Try again later when more photos and videos are uploaded from your iPad to Capture.");
        // Link label for the learn-more texts below.
        defaultStrings.put("FreeUpSpace_LearnMore","Learn more about Free Up Space");
        // HTML with <h4> headings and <p> paragraphs as a Phone/Tablet/IPad trio; the first
        // heading and paragraphs are identical and only the second question and answer name the
        // device. Typographic apostrophes are stored as the characters themselves.
        defaultStrings.put("FreeUpSpace_LearnMoreTextPhone","<h4>What is Free Up Space?</h4><p>Free Up Space helps you clear storage space on your device by removing photos and videos, which are safely backed up in Capture.</p><p>Your photos and videos are always stored in Capture in their original quality.</p>" +
                "<h4>Can I get these photos back on my phone?</h4><p>Yes, you can download your photos and videos from Capture back to your phone’s photo gallery at any time.</p>");
        // Tablet value of the learn-more trio, reached by rewriting the Phone key.
        defaultStrings.put("FreeUpSpace_LearnMoreTextTablet","<h4>What is Free Up Space?</h4><p>Free Up Space helps you clear storage space on your device by removing photos and videos, which are safely backed up in Capture.</p><p>Your photos and videos are always stored in Capture in their original quality.</p>" +
                "<h4>Can I get these photos back on my tablet?</h4><p>Yes, you can download your photos and videos from Capture back to your tablet’s photo gallery at any time.</p>");
        // iPad value of the learn-more trio, reached only when the platform is "iOS".
        defaultStrings.put("FreeUpSpace_LearnMoreTextIPad","<h4>What is Free Up Space?</h4><p>Free Up Space helps you clear storage space on your device by removing photos and videos, which are safely backed up in Capture.</p><p>Your photos and videos are always stored in Capture in their original quality.</p>" +
                "<h4>Can I get these photos back on my iPad?</h4><p>Yes, you can download your photos and videos from Capture back to your iPad’s photo gallery at any time.</p>");

        // Intro trio routed by the trailing Phone; the device word is the only difference.
        defaultStrings.put("FreeUpSpace_IntroPhone","Choose which photos and videos you would like to remove from your phone. These are all safely backed up in Capture.");
        defaultStrings.put("FreeUpSpace_IntroTablet","Choose which photos and videos you would like to remove from your tablet. These are all safely backed up in Capture.");
        defaultStrings.put("FreeUpSpace_IntroIPad","Choose which photos and videos you would like to remove from your iPad. These are all safely backed up in Capture.");

        // Button leading from the intro to the review.
        defaultStrings.put("FreeUpSpace_ContinueToSelectionButton","Continue to review");

        // Each value uses \n to put three instructions on separate lines; a view that collapses
        // whitespace would show them on one line.
        defaultStrings.put("FreeUpSpace_Selection_InfoPhone", "Marked items will be removed from your phone.\nTap on the ones you want to keep.\nLong press for a preview.");
        defaultStrings.put("FreeUpSpace_Selection_InfoTablet","Marked items will be removed from your tablet.\nTap on the ones you want to keep.\nLong press for a preview.");
        defaultStrings.put("FreeUpSpace_Selection_InfoIPad","Marked items will be removed from your iPad.\nTap on the ones you want to keep.\nLong press for a preview.");

        // Ends with a colon; the amount is shown after it by the caller.
        defaultStrings.put("FreeUpSpace_Selection_SpaceInfo", "You'll free up:");
        // Option labels for what to remove; each option pairs with an estimate from the keys
        // below.
        defaultStrings.put("FreeUpSpace_RemoveScreenshots","Remove screenshots");
        defaultStrings.put("FreeUpSpace_RemoveRecent","Remove only recent photos and videos");
        defaultStrings.put("FreeUpSpace_RemoveOld", "Remove only old photos and videos");
        defaultStrings.put("FreeUpSpace_RemoveVideos", "Remove only videos");
        defaultStrings.put("FreeUpSpace_RemoveAll", "Remove all photos and videos");
        // The estimate arrives as preformatted text through %1$s, so "4.2 GB" gives "(Free up to:
        // 4.2 GB)"; the Indeterminate key covers the case with no figure and has no placeholder.
        defaultStrings.put("FreeUpSpace_SpaceEstimate","(Free up to: %1$s)");
        defaultStrings.put("FreeUpSpace_SpaceEstimateIndeterminate", "(Free up to: you decide)");
        // Contains a <br> tag, so the line break appears only when the text is rendered as HTML;
        // %1$s takes the cutoff as text.
        defaultStrings.put("FreeUpSpace_OlderThan","Photos and videos older than %1$s<br>will be removed.");
        // Mirror of the older-than text with the same <br> and %1$s rules.
        defaultStrings.put("FreeUpSpace_NewerThan","Photos and videos newer than %1$s<br>will be removed.");

        // Confirmation button label.
        defaultStrings.put("FreeUpSpace_ConfirmRemoval","Confirm removal");

        // Platform-suffixed pair; unlike the Phone suffix, getString never rewrites _Android or
        // _iOS, so the caller names the platform key itself.
        defaultStrings.put("FreeUpSpace_Progress_Title_Android","Freeing up space");
        defaultStrings.put("FreeUpSpace_Progress_Title_iOS","Freeing up space...");

        // Success title and subtitle; the subtitle ends in a colon before the freed amount.
        defaultStrings.put("FreeUpSpace_Success_Title","Success!");
        defaultStrings.put("FreeUpSpace_Success_SubTitle","You freed up:");
        // Escaped quotes keep the folder names quoted; the device word and possessive differ
        // across the trio.
        defaultStrings.put("FreeUpSpace_Success_ReminderPhone","Remember to empty the \"recently deleted\" or \"trash\" folder in your phone's photo gallery.");
        defaultStrings.put("FreeUpSpace_Success_ReminderTablet","Remember to empty the \"recently deleted\" or \"trash\" folder in your tablet's photo gallery.");
        defaultStrings.put("FreeUpSpace_Success_ReminderIPad","Remember to empty the \"recently deleted\" or \"trash\" folder in your iPad's photo gallery.");

        // Error title shared by both platforms; the subtitles and advice below are split by
        // platform.
        defaultStrings.put("FreeUpSpace_Error_Title", "Can't complete Free Up Space");

        // The iOS subtitle ends without punctuation, so it can be followed by the photo-count pair
        // below; getMaybePlural(3, "FreeUpSpace_Error_SubTitleOnePhoto",
        // "FreeUpSpace_Error_SubTitleMultiplePhotos") gives "3 photos".
        defaultStrings.put("FreeUpSpace_Error_SubTitle_iOS","You probably didn't allow Capture to remove");
        // Singular without a specifier, returned as stored by getMaybePlural.
        defaultStrings.put("FreeUpSpace_Error_SubTitleOnePhoto", "1 photo");
        defaultStrings.put("FreeUpSpace_Error_SubTitleMultiplePhotos", "%d photos");

        // Android advice trio keyed AndroidPhone, AndroidTablet and AndroidIPad. getString
        // rewrites the trailing Phone, so on a non-phone, non-iOS device it resolves to
        // AndroidTablet, and AndroidIPad is reached only when the platform reports "iOS".
        defaultStrings.put("FreeUpSpace_Error_Advice_AndroidPhone","The photo/s you were trying to remove have probably been deleted from your phone already.");
        defaultStrings.put("FreeUpSpace_Error_Advice_AndroidTablet","The photo/s you were trying to remove have probably been deleted from your tablet already.");
        defaultStrings.put("FreeUpSpace_Error_Advice_AndroidIPad","The photo/s you were trying to remove have probably been deleted from your iPad already.");
        // iOS advice with no device suffix, named directly by the caller.
        defaultStrings.put("FreeUpSpace_Error_Advice_iOS","In the pop-up confirmation window, you must allow Capture to remove the selected photo/s. Return to overview to try again.");

        // Button label returning to the overview after an error.
        defaultStrings.put("FreeUpSpace_Error_ReturnToOverview","Return to overview");

        // Global keys for a notification
        defaultStrings.put("FreeUpSpace_Notification_ProgressMessage", "Freeing up space: %1$d%%");

        // Story Strings
        defaultStrings.put("Story_Comment_Add", "Add a new comment");
        // Comment action labels; Story_Comment_Copy holds the same text as Album_CopyToClipBoard
        // under its own key.
        defaultStrings.put("Story_Comment_Copy", "Copy to clipboard");
        defaultStrings.put("Story_Comment_Edit","Edit comment");
        defaultStrings.put("Story_Comment_Deleted", "Comment deleted");
        defaultStrings.put("Story_Comment_Delete", "Delete comment");
        // Plural heading without a count; Album_CommentCountPlural is the counted form.
        defaultStrings.put("Story_Comments", "Comments");

        // Globale Statuszeile & Infozeilen
        defaultStrings.put("GlobalStatus_TurnOn", "Turn on");

        // Onboarding-Strings
        defaultStrings.put("Onboarding_TapToContinue", "Get Started");
        // Inline <b> tags mark two words for emphasis; they pass through getString unchanged and
        // need an HTML-capable view.
        defaultStrings.put("Onboarding_Page", "Welcome to Capture, the <b>safe</b> place for your <b>photos!</b>");
        // Heading and support line for the onboarding page, both plain text.
        defaultStrings.put("Onboarding_Page_Heading", "Welcome to Capture");
        defaultStrings.put("Onboarding_Page_SupportLine", "We will guide you through a few steps to help you get started");
        // A CDATA-wrapped sentence with two anchor tags whose targets are fixed inside the text,
        // so it takes no format arguments and getString returns it whole.
        defaultStrings.put("Onboarding_TosAcceptTextWithLinkBrief", "<![CDATA[By using Capture you agree with our <a href=\"https://tos.example/ToS/capturetos-en.html\">terms of service</a> and <a href=\"https://tos.example/ToS/privacy-en.html\">privacy policy</a>.]]>");

        // Login-provider button and help texts; they carry no specifiers.
        defaultStrings.put("TelenorID_Continue", "Continue with Telenor ID");
        defaultStrings.put("TelenorID_Manage", "Manage Telenor ID");
        defaultStrings.put("TelenorID_Details", "You can use Telenor ID without being a Telenor customer.");

        // Title and message for a failed login.
        defaultStrings.put("Login_Failed_Title", "Login failed");
        defaultStrings.put("Login_Failed_Message", "Sorry, we could not log you in at the moment. Please try again soon!");

        // Post-login flow texts; PostLogin_Continue, PostLogin_AllowAccess_Button and
        // Generic_Continue hold the same word under separate keys.
        defaultStrings.put("PostLogin_Welcome", "Welcome to Capture!");
        defaultStrings.put("PostLogin_Continue", "Continue");
        defaultStrings.put("PostLogin_SubscribeToCapture_Help", "Help");
        defaultStrings.put("PostLogin_SubscribeToCapture_Heading", "Subscribe to Capture");
        // Two choices offered after login: see subscriptions, or continue without one.
        defaultStrings.put("PostLogin_SeeSubscriptions", "See subscriptions and start free trial");
        defaultStrings.put("PostLogin_ContinueWithoutSubscription", "Continue without a subscription");
        // No-subscription dialog: heading, description and two answers.
        defaultStrings.put("PostLogin_NoSubscription_Heading", "No subscription");
        defaultStrings.put("PostLogin_NoSubscription_Description", "Using Capture without a subscription only lets you participate in albums others have shared with you. You can get a subscription later or manage your account from Settings.");
        defaultStrings.put("PostLogin_NoSubscription_Continue", "Continue without a subscription");
        defaultStrings.put("PostLogin_NoSubscription_Reconsider", "Let me reconsider");
        defaultStrings.put("PostLogin_Back", "Back");
        // Free and paid labels; the key PostLogin_Subscription holds the text "Paid".
        defaultStrings.put("PostLogin_Free", "Free");
        defaultStrings.put("PostLogin_Subscription", "Paid");
        // Feature lines of the free-versus-paid comparison; each is a plain phrase.
        defaultStrings.put("PostLogin_BackupPhotosAndVideos", "Backup photos and videos");
        defaultStrings.put("PostLogin_OrganisePhotosInAlbums", "Organise photos in albums");
        defaultStrings.put("PostLogin_SharePhotosAndAlbums", "Share photos and albums");
        defaultStrings.put("PostLogin_EditPhotosAndVideos", "Edit photos and videos");
        defaultStrings.put("PostLogin_JoinSharedAlbums", "Join shared albums");
        // Subscription chooser heading, loading text and failure text; the failure text contains a
        // \n between its two sentences.
        defaultStrings.put("PostLogin_ChooseSubscription_Heading", "Choose a subscription");
        defaultStrings.put("PostLogin_ChooseSubscription_FetchingData", "Fetching subscription data");
        defaultStrings.put("PostLogin_ChooseSubscription_CantFetchData", "We could not fetch the required data.\nCheck your network connection and try again.");
        // Section headings for monthly and yearly plans.
        defaultStrings.put("PostLogin_ChooseSubscription_MonthlyPlans", "Monthly plans");
        defaultStrings.put("PostLogin_ChooseSubscription_YearlyPlans", "Yearly plans");
        // Lower-case period nouns, separate from the "monthly" and "yearly" adverbs that follow.
        defaultStrings.put("PostLogin_ChooseSubscription_Month", "month");
        defaultStrings.put("PostLogin_ChooseSubscription_Year", "year");
        // Adverb forms that fit the %3$s slot of the two subscription descriptions below,
        // producing "...will be renewed monthly."
        defaultStrings.put("PostLogin_ChooseSubscription_Monthly", "monthly");
        defaultStrings.put("PostLogin_ChooseSubscription_Yearly", "yearly");
        defaultStrings.put("PostLogin_ChooseSubscription_HelpMeChoose", "Help me choose");
        // Two paragraphs separated by \n\n; no specifiers.
        defaultStrings.put("PostLogin_ChooseSubscription_Help", "Open your phone settings to see how much photo and video storage you are using now. This will help you decide how much Capture storage you need.\n\nOnce photos are backed up to Capture, you can free up that space on your phone.");
        // Three string arguments: the first two are printed side by side inside a bold font span
        // with a color attribute, and the third ends the renewal sentence. A price text, a
        // currency text and the value of PostLogin_ChooseSubscription_Monthly give "You will pay a
        // total of <price> <currency> now. The subscription will be renewed monthly." with the
        // markup around the first two.
        defaultStrings.put("PostLogin_ChooseSubscription_NoTrialDescription", "You will pay a total of <b><font color=\"#007AD0\">%1$s %2$s</font></b> now. The subscription will be renewed %3$s. You can cancel anytime.");
        // Same three arguments and markup as the no-trial text; only "now" becomes "after the
        // trial".
        defaultStrings.put("PostLogin_ChooseSubscription_WithTrialDescription", "You will pay a total of <b><font color=\"#007AD0\">%1$s %2$s</font></b> after the trial. The subscription will be renewed %3$s. You can cancel anytime.");
        // Wraps a trial description: the value of IAP_MonthFree gives "Start 1 month free trial".
        defaultStrings.put("PostLogin_ChooseSubscription_StartTrial", "Start %1$s");
        defaultStrings.put("PostLogin_ChooseSubscription_ProceedToPay", "Proceed to pay");
        // Photo-access step: heading, support line and button.
        defaultStrings.put("PostLogin_AllowAccess_Heading", "Photo Access");
        defaultStrings.put("PostLogin_AllowAccess_SupportLine", "Allow access to photos in order to use Capture");
        defaultStrings.put("PostLogin_AllowAccess_Button", "Continue");
        defaultStrings.put("PostLogin_FacialGroupingNotNow_Button", "Not now");
        // &amp; is an HTML entity stored literally; plain-text views show "&amp;" unless the text
        // is decoded as HTML.
        defaultStrings.put("PostLogin_FacialGrouping_Heading", "Find photos of friends &amp; family");
        // Long and short support lines for the same face-grouping step; the caller picks the
        // length.
        defaultStrings.put("PostLogin_FacialGrouping_SupportLine", "To easily search for photos of your favorite people, allow grouping of similar faces. This data will not be shared with anyone, and can be managed any time in Privacy.");
        defaultStrings.put("PostLogin_FacialGrouping_ShortSupportLine", "To search for photos of your favorite people, allow grouping of similar faces.");
        // Answer buttons for face grouping; the not-now button sits on a separate key above.
        defaultStrings.put("PostLogin_FacialGroupingDontAllow_Button", "Don't allow");
        defaultStrings.put("PostLogin_FacialGroupingAllow_Button", "Allow");
        // Notification step heading and support line.
        defaultStrings.put("PostLogin_Notifications_Heading", "Notifications");
        defaultStrings.put("PostLogin_Notifications_SupportLine", "Capture would like to send you notifications about your backups and updates");
        // Mobile-data step: header, description and two buttons; PostLogin_UseSettingsButton holds
        // the WiFi-only choice.
        defaultStrings.put("PostLogin_UseMobileDataHeader", "Use Mobile Data");
        defaultStrings.put("PostLogin_UseMobileDataDescription", "Backup your photos when WiFi is not available");
        defaultStrings.put("PostLogin_UseMobileDataButton", "Use mobile data");
        defaultStrings.put("PostLogin_UseSettingsButton", "Only use WiFi");
        // Two integers, current step then total: formatString("PostLogin_OnboardingStep", 2, 5)
        // returns "2 of 5".
        defaultStrings.put("PostLogin_OnboardingStep", "%1$d of %2$d");

        // Tutorial pages as title and message pairs; each message is plain text.
        defaultStrings.put("PostLoginTutorial_Title_FullResolution","Your photos in full resolution");
        defaultStrings.put("PostLoginTutorial_Message_FullResolution","Capture backs up all photos and videos in original quality" );
        defaultStrings.put("PostLoginTutorial_Title_DeletingPhoto", "Deleting photos");
        // Uses a typographic apostrophe stored as the character itself.
        defaultStrings.put("PostLoginTutorial_Message_DeletingPhoto","Once your photos are safely backed up in Capture, you can delete them only from your phone’s gallery, only from Capture, or from both");
        defaultStrings.put("PostLoginTutorial_Title_Tip", "A useful tip");
        defaultStrings.put("PostLoginTutorial_Message_FasterBackup","If there are many photos on your phone, back them up faster by keeping Capture open and connected to WiFi");

        // Location-access prompt texts; the button text names the required setting value.
        defaultStrings.put("LocationAccess_Heading", "Back up your photos faster");
        defaultStrings.put("LocationAccess_SupportLine", "We need you to set your location access to Always, so we can back up your photos faster.");
        defaultStrings.put("LocationAccess_Button", "Set Location Access to Always");
        defaultStrings.put("LocationAccess_LearnMore", "Learn more");

        // Title for the updated-terms screen; the sentence with links follows.
        defaultStrings.put("Consent_UpdatedTos", "Updated terms and conditions");
        // CDATA text mixing anchor tags with an &amp; entity. Since this is a Java string, nothing
        // strips the CDATA markers or decodes the entity unless the consuming view does so.
        defaultStrings.put("Consent_TosForConsentAfterLogin", "<![CDATA[By signing up, you accept our updated <a href=\"https://legal.example/ToS/capturetos-en.html\">Terms of use</a> &amp; <a href=\"https://legal.example/ToS/privacy-en.html\">Privacy Statements.</a>]]>");

        // Album Strings
        // Generic
        defaultStrings.put("Album_EmptyMessage", "There are no photos in this album yet.");
        // Album empty and undo texts; the undo messages confirm deleting and leaving an album.
        defaultStrings.put("Album_UndoDelete", "Album deleted");
        defaultStrings.put("Album_UndoLeave","You left the album");
        // Action and confirmation for choosing the album cover; Account_CoverPhotoChanged repeats
        // the confirmation under another key.
        defaultStrings.put("Album_SetAsCoverPhoto", "Set as cover photo");
        defaultStrings.put("Album_CoverPhotoChanged", "Cover photo changed");
        // Comment count pair for getMaybePlural, capitalized unlike Story_Comments:
        // getMaybePlural(4, "Album_CommentCountSingular", "Album_CommentCountPlural") gives "4
        // Comments".
        defaultStrings.put("Album_CommentCountSingular", "1 Comment");
        defaultStrings.put("Album_CommentCountPlural", "%1$d Comments");
        // Action label; it carries no count.
        defaultStrings.put("Album_CommentAction", "Comment");
        // Total in parentheses: 12 gives "View all comments (12)".
        defaultStrings.put("Album_ViewAllComments", "View all comments (%1$d)");
        // AlbumListView
        defaultStrings.put("Album_Filter_Header", "Show");
        // Album filter options under the same "Show" header text that Photos_Filter_Header uses.
        defaultStrings.put("Album_Filter_All", "All albums");
        defaultStrings.put("Album_Filter_Private", "Private albums");
        defaultStrings.put("Album_Filter_Shared", "Shared albums");

        // Sorting header and options; AlbumList_Sorting_Alphabetically holds the text "Album
        // title".
        defaultStrings.put("AlbumList_Sorting_Header", "Sort albums by");
        defaultStrings.put("AlbumList_Sorting_RecentActivity","Recent activity");
        defaultStrings.put("AlbumList_Sorting_Created","Date created");
        defaultStrings.put("AlbumList_Sorting_Alphabetically","Album title");

        // Short toolbar labels and the entry for deleted albums.
        defaultStrings.put("AlbumList_Filter_Label", "Filter");
        defaultStrings.put("AlbumList_Sort_Label", "Sort");
        defaultStrings.put("AlbumList_RecentlyDeletedAlbums_Label", "Recently deleted albums");
        // AlbumContentView
        defaultStrings.put("Album_SortPhotos", "Sort photos");
        // Photo sorting inside an album: an action label, a header and three orders.
        defaultStrings.put("Album_Sorting_Header", "Sort photos by");
        defaultStrings.put("Album_Sorting_Added", "Date added to the album");
        defaultStrings.put("Album_Sorting_NewestTaken", "Newest photo taken");
        defaultStrings.put("Album_Sorting_OldestTaken", "Oldest photo taken");
        // Creation menu labels: header and the two album kinds.
        defaultStrings.put("Album_Create_New", "Create new");
        defaultStrings.put("Album_Create_Private", "Private album");
        defaultStrings.put("Album_Create_Shared", "Shared album");
        // Creation failure text without details.
        defaultStrings.put("Album_CreationFail", "Album couldn't be created. Please try again.");
        defaultStrings.put("Album_CreateAlbum","Create album");
        // Delete and leave actions, each with its confirmation question; leave also has a separate
        // confirm button label.
        defaultStrings.put("Album_Delete","Delete album");
        defaultStrings.put("Album_Delete_Confirmation", "Are you sure you want to delete this album?");
        defaultStrings.put("Album_Leave","Leave album");
        defaultStrings.put("Album_Leave_Confirmation", "Are you sure you want to leave this album?");
        defaultStrings.put("Album_Leave_Confirm", "Leave");
        // Album kind labels; the same texts appear as Album_Create_Private and Album_Create_Shared
        // under other keys.
        defaultStrings.put("Album_PrivateAlbum", "Private album");
        defaultStrings.put("Album_SharedAlbum", "Shared album");
        // Own-album form with no placeholder; the next key takes the owner's name.
        defaultStrings.put("Album_SharedByMe", "Shared by me");
        // Owner name through %1$s: "Guest" gives "Shared by Guest".
        defaultStrings.put("Album_SharedByOther", "Shared by %1$s");
        // Short own-album form without a placeholder.
        defaultStrings.put("Album_ByMe","by me");
        // Short form of Album_SharedByOther: "Guest" gives "by Guest".
        defaultStrings.put("Album_ByOther", "by %1$s");
        // Lowercase fallback name meant for insertion into sentences, such as the %1$s of
        // Album_ByOther.
        defaultStrings.put("Album_UnknownUser", "unknown user");
        // Sharing option labels; Album_ShareSelection holds just "Share".
        defaultStrings.put("Album_ShareOptions","Sharing options");
        defaultStrings.put("Album_ShareSelection","Share");
        defaultStrings.put("Album_ShareAlbumOption","Share album");

        // Prompt header and body encouraging sharing; no arguments.
        defaultStrings.put("Album_SharePrompt_Header","Share your album!");
        defaultStrings.put("Album_SharePrompt_Description","Your friends can add photos, comments and love to your album, even without the app.");

        // Naming labels and the unnamed fallback; unnamed albums get a separate message explaining
        // they cannot be shared.
        defaultStrings.put("Album_SetAlbumName","Set album name");
        defaultStrings.put("Album_Name","Album name");
        defaultStrings.put("Album_Unnamed", "Unnamed album");
        defaultStrings.put("Album_UnnamedAlbumsCantBeShared", "Unnamed albums can't be shared");
        // Toggle labels for what other participants may do.
        defaultStrings.put("Album_OthersAddPhotos","Let others add photos");
        defaultStrings.put("Album_OthersComment","Let others comment");
        // Copy action and its confirmation.
        defaultStrings.put("Album_CopyToClipBoard","Copy to clipboard");
        defaultStrings.put("Album_LinkCopied","Link copied");
        // Removal confirmations, one for photos and one for videos.
        defaultStrings.put("Album_PhotoRemoved","Photo removed from album");
        defaultStrings.put("Album_VideoRemoved", "Video removed from album");
        // Text shown while a share is prepared; no arguments.
        defaultStrings.put("Album_WaitingForSync", "Creating share");

        // The text starts lowercase with no subject, so it reads as a sentence only after a name
        // is put in front, as in "Guest shared this album with you".
        defaultStrings.put("Album_ShareMessage", "shared this album with you");
        // Progress text while joining an album.
        defaultStrings.put("Album_Subscribing", "Joining album");
        // Notice and action for copying album items to the user's own photos.
        defaultStrings.put("Album_AlreadyAdded", "The selected items are already in your Capture Photos");
        defaultStrings.put("Album_AddToPhotos", "Add to my Capture Photos");
        // The singular explanation spells out the count 1 in words, while the plural takes %d, so
        // getMaybePlural(5, "Album_AddToPhotosExplained", "Album_AddToPhotosExplainedPlural")
        // returns the plural sentence with 5 inserted.
        defaultStrings.put("Album_AddToPhotosExplained", "This action will copy 1 item to your Capture Photos, where it will be placed according to its date and time information");
        defaultStrings.put("Album_AddToPhotosExplainedPlural", "This action will copy %d items to your Capture Photos, where they will each be placed according to their date and time information");

        // Column-count labels with the numbers fixed in the text; there is no formatted variant.
        defaultStrings.put("Album_Layout_Column1", "1 column");
        defaultStrings.put("Album_Layout_Column2", "2 columns");
        defaultStrings.put("Album_Layout_Column3", "3 columns");
        defaultStrings.put("Album_Layout_Column4", "4 columns");
        // Layout style labels, Flow and Grid.
        defaultStrings.put("Album_Layout_Flow", "Flow");
        defaultStrings.put("Album_Layout_Grid", "Grid");
        // Select action inside an album; its text differs from Photos_SelectPhotos.
        defaultStrings.put("Album_SelectPhotos", "Select");
        // Header and question asking whether to share a private album.
        defaultStrings.put("Album_WouldYouLikeToShare_Header", "Your album is private");
        defaultStrings.put("Album_WouldYouLikeToShare_Message", "Would you like to share your album with friends?");

        // Progress text while copying items to the user's own photos.
        defaultStrings.put("Album_CopyingToPhotos", "Copying to my Photos");

        // Love labels: a separate key for the viewer's own love, %1$d for other counts, and a
        // fixed singular. getMaybePlural(1, "Album_Love_OneLovesThis",
        // "Album_Love_OthersLoveThis") returns "1 loves this", and 6 returns "6 love this".
        defaultStrings.put("Album_Love_YouLoveThis", "You love this");
        defaultStrings.put("Album_Love_OthersLoveThis", "%1$d love this");
        defaultStrings.put("Album_Love_OneLovesThis", "1 loves this");

        // Participants header, upload progress text and copy failure advice.
        defaultStrings.put("Album_SubscriberList_Header", "Participants");
        defaultStrings.put("Album_FileUploadInProgress", "Adding photos...");
        defaultStrings.put("Album_AddToPhotosFailed", "Try again when all photos have been added");

        // Named and unnamed join prompts: %1$s takes the album name, so "Trip" gives "Join album
        // Trip?", and the unnamed key has no placeholder for albums without a name.
        defaultStrings.put("Album_SubscribeToAlbum", "Join album %1$s?");
        defaultStrings.put("Album_SubscribeToUnnamedAlbum", "Join album?");

        // Item actions inside an album: remove, rename and delete.
        defaultStrings.put("Album_RemoveFromAlbum", "Remove from album");
        defaultStrings.put("Album_ChangeName", "Change name");
        defaultStrings.put("Album_DeleteItem", "Delete from album");

        // Name-required notices, one for sharing and one for joining.
        defaultStrings.put("Album_Username_Required_Share", "User name is required to share album");
        defaultStrings.put("Album_Username_Required_Join", "User name is required to join album");

        // Full-screen viewer texts; the offline message explains that the item exists only
        // remotely.
        defaultStrings.put("Slideshow_No_Connection", "This item is stored in Capture but not on this device. Please connect to the Internet to view it.");
        defaultStrings.put("Slideshow_CorruptFileMessage", "Sorry, this file cannot be displayed due to an unknown error");
        // Info and details labels; photo and video info have separate keys.
        defaultStrings.put("Slideshow_Info", "Info");
        defaultStrings.put("Slideshow_PhotoInfo", "Photo info");
        defaultStrings.put("Slideshow_VideoInfo", "Video info");
        defaultStrings.put("Slideshow_Details", "Details");
        // Action and result labels for removing the local copy, each a Phone/Tablet/IPad trio
        // routed by getString.
        defaultStrings.put("Slideshow_DeleteLocalPhone", "Remove from phone");
        defaultStrings.put("Slideshow_DeleteLocalTablet", "Remove from tablet");
        defaultStrings.put("Slideshow_DeleteLocalIPad", "Remove from iPad");
        defaultStrings.put("Slideshow_LocalCopyDeletedPhone", "Removed from phone");
        defaultStrings.put("Slideshow_LocalCopyDeletedTablet", "Removed from tablet");
        defaultStrings.put("Slideshow_LocalCopyDeletedIPad", "Removed from iPad");
        // Playback labels for the two moving-photo kinds, and a message for a missing video part.
        defaultStrings.put("Slideshow_PlayLivePhoto","Play Live Photo");
        defaultStrings.put("Slideshow_PlayMotionPhoto", "Play motion");
        defaultStrings.put("Slideshow_MissingLivePhotoVideo", "Sorry, the video part of this Live Photo is missing.");
        // Label for sharing in the original HEIC format; ShareDialog_HeicAttachment_ShareAsHeic
        // holds the same text separately.
        defaultStrings.put("Slideshow_ShareAsHEIC", "Share as HEIC");
        // External-edit fallback texts; the suggestion names a specific app and store in its fixed
        // wording.
        defaultStrings.put("Slideshow_ExternalEdit_NoEditAppsFound", "No editing apps found");
        defaultStrings.put("Slideshow_ExternalEdit_SuggestInstallApp","Install Snapseed from Play Store to enable editing");
        defaultStrings.put("Slideshow_ExternalEdit_GoToPlayStore", "Go to Play Store");
        // Tooltip pairs of header and description for sharing, favoriting, editing and casting.
        defaultStrings.put("Slideshow_Tooltip_SharePhoto_Header","Share photo");
        defaultStrings.put("Slideshow_Tooltip_SharePhoto_Description","Share this photo easily with friends or family.");
        defaultStrings.put("Slideshow_Tooltip_FavoritePhoto_Header","Favorite photo");
        defaultStrings.put("Slideshow_Tooltip_FavoritePhoto_Description","Favorite your photo, so you can find it easily.");
        defaultStrings.put("Slideshow_Tooltip_Editing_Header","Editing");
        defaultStrings.put("Slideshow_Tooltip_Editing_Description","Add a nice touch to your photo now.");
        defaultStrings.put("Slideshow_Tooltip_Chromecast_Header","Chromecast");
        defaultStrings.put("Slideshow_Tooltip_Chromecast_Description","Try casting your photos to your TV.");

        // Photos del

        defaultStrings.put("Photos_UnsyncedDialogTitle", "This item has not yet been backed up to Capture");
        // Second line for the not-yet-backed-up dialog; its title is the key just above.
        defaultStrings.put("Photos_UnsyncedDialogDescription", "Keep Capture open to make your backups go faster.");

        // Aktivitäts-Menuepunkt
        defaultStrings.put("Activity_CopyOld_DescriptionPhone", "There are old photos on this phone which are not backed up");
        // Old-photo prompt trio routed by the trailing Phone, followed by its action label.
        defaultStrings.put("Activity_CopyOld_DescriptionTablet", "There are old photos on this tablet which are not backed up");
        defaultStrings.put("Activity_CopyOld_DescriptionIPad", "There are old photos on this iPad which are not backed up");
        defaultStrings.put("Activity_CopyOld_CopyNow", "Back up now");
        // <b> markup inside several activity texts below means they need an HTML-capable view; the
        // plain second lines such as Activity_Upload_Options carry no markup.
        defaultStrings.put("Activity_Upload_GetStarted", "<b>Get started!</b>");
        defaultStrings.put("Activity_Upload_Options", "Upload some of your photo's to get going");
        // Up-to-date header in bold; the latest-upload line below adds the time.
        defaultStrings.put("Activity_Upload_UpToDate", "<b>Capture is up to date!</b>");
        // %1$s takes a relative-time phrase, so "2 hours ago" gives "Last photo was backed up 2
        // hours ago"; the Prepositioned time keys produce phrases that fit this slot.
        defaultStrings.put("Activity_Upload_LatestUpload", "Last photo was backed up %1$s");
        // Bold counterpart of Generic_NoSpace; the space line below gives the numbers.
        defaultStrings.put("Activity_Upload_NoSpace", "<b>You're out of storage in Capture</b>");
        // Same three-argument %% pattern as Settings_ManageStorageUsed: "4 GB", "10 GB" and "40"
        // produce "4 GB of 10 GB used (40%)".
        defaultStrings.put("Activity_Upload_SpaceUsed", "%1$s of %2$s used (%3$s%%)");
        defaultStrings.put("Activity_Upload_ManageStorage", "Manage");
        // Low-battery header in bold, followed by a Phone/Tablet/IPad trio telling the user to
        // charge the device.
        defaultStrings.put("Activity_Upload_LowBattery", "<b>Backup is paused due to low battery level</b>");
        defaultStrings.put("Activity_Upload_ChargePhone", "Charge your phone to continue");
        defaultStrings.put("Activity_Upload_ChargeTablet", "Charge your tablet to continue");
        defaultStrings.put("Activity_Upload_ChargeIPad", "Charge your iPad to continue");
        // Bold connection headers for waiting on WiFi and for no network at all.
        defaultStrings.put("Activity_Upload_NoWifi", "<b>Waiting for WiFi</b>");
        defaultStrings.put("Activity_Upload_NoConnection", "<b>No network connection</b>");
        // Items-left pair: getMaybePlural(9, "Activity_Upload_ItemsWaiting_Single",
        // "Activity_Upload_ItemsWaiting") yields "9 items left". Activity_Upload_X_Left and its
        // _Single key below hold the same texts under other keys.
        defaultStrings.put("Activity_Upload_ItemsWaiting", "%1$d items left");
        defaultStrings.put("Activity_Upload_ItemsWaiting_Single", "1 item left");
        // Auto-upload state line and the button that switches it on.
        defaultStrings.put("Activity_Upload_AutoUploadOff", "Back up photos and videos is turned off");
        defaultStrings.put("Activity_Upload_TurnOn", "Turn On");
        // Plain line shown during backup; progress counts come from other keys.
        defaultStrings.put("Activity_Upload_Uploading", "Backing up your photos and videos");
        // Access-denied line and a short action label next to it.
        defaultStrings.put("Activity_Upload_Photos_Access_Denied", "Capture does not have access to show and back up your photos");
        defaultStrings.put("Activity_Upload_Fix", "Fix");
        // Same texts as the ItemsWaiting pair; callers use whichever key their view was built
        // with.
        defaultStrings.put("Activity_Upload_X_Left", "%1$d items left");
        defaultStrings.put("Activity_Upload_X_Left_Single", "1 item left");
        // Bold header for the preparation phase.
        defaultStrings.put("Activity_Upload_Preparing", "<b>Preparing to back up your photos</b>");
        // Checking pair: 40 gives "Checking 40 photos" through %1$d, and 1 uses the fixed
        // singular.
        defaultStrings.put("Activity_Upload_Checking_X_Items", "Checking %1$d photos");
        defaultStrings.put("Activity_Upload_Checking_1_Item", "Checking 1 photo");
        // Bold header while new photos are being looked for.
        defaultStrings.put("Activity_Upload_Checking_New_Photos", "<b>Checking for new photos</b>");
        // Starts with the verb and no subject, so the actor's name is placed in front by the
        // caller; %1$s at the end takes a time phrase.
        defaultStrings.put("Activity_Albums_UserLovedPhoto", "loved your photo %1$s");
        // Immediate form without a time slot.
        defaultStrings.put("Activity_Albums_UserJustLovedPhoto", "just loved your photo");
        // Activity feed lines: most take the actor's name in %1$s wrapped in <b>, then an album
        // title and/or a count, ending with a string slot for a time phrase. Here "Guest" and "2
        // hours ago" give "<b>Guest</b> joined your album 2 hours ago".
        defaultStrings.put("Activity_Albums_UserJoinedUnnamedAlbum", "<b>%1$s</b> joined your album %2$s");
        // _MultipleUsers variants carry the same English text as their single-user partners; %1$s
        // receives names already joined, which Generic_Separator and Generic_Conjunction can
        // build.
        defaultStrings.put("Activity_Albums_UserJoinedUnnamedAlbum_MultipleUsers", "<b>%1$s</b> joined your album %2$s");
        // Three strings: name, album title placed inside bold quotes, and time phrase.
        defaultStrings.put("Activity_Albums_UserJoinedAlbum", "<b>%1$s</b> joined your album <b>\"%2$s\"</b> %3$s");
        defaultStrings.put("Activity_Albums_UserJoinedAlbum_MultipleUsers", "<b>%1$s</b> joined your album <b>\"%2$s\"</b> %3$s");
        // The "Just" forms drop the trailing time slot; named-album versions add the title in bold
        // quotes through %2$s.
        defaultStrings.put("Activity_Albums_UserJustJoinedUnnamedAlbum", "<b>%1$s</b> just joined your album");
        defaultStrings.put("Activity_Albums_UserJustJoinedUnnamedAlbum_MultipleUsers", "<b>%1$s</b> just joined your album");
        defaultStrings.put("Activity_Albums_UserJustJoinedAlbum", "<b>%1$s</b> just joined your album <b>\"%2$s\"</b>");
        defaultStrings.put("Activity_Albums_UserJustJoinedAlbum_MultipleUsers", "<b>%1$s</b> just joined your album <b>\"%2$s\"</b>");
        // Single-photo forms: unnamed takes name and time phrase, named takes name, title and time
        // phrase.
        defaultStrings.put("Activity_Albums_UserAddedToUnnamedAlbum_Single", "<b>%1$s</b> added a photo to an unnamed album %2$s");
        defaultStrings.put("Activity_Albums_UserAddedToAlbum_Single", "<b>%1$s</b> added a photo to the album <b>\"%2$s\"</b> %3$s");
        // Argument order matters: %1$s name, %2$d count, %3$s time phrase, so formatString(key,
        // "Guest", 3, "1 hour ago") works, while putting a string in the %2$d position throws
        // IllegalFormatConversionException.
        defaultStrings.put("Activity_Albums_UserAddedToUnnamedAlbum", "<b>%1$s</b> added %2$d photos to an unnamed album %3$s");
        defaultStrings.put("Activity_Albums_UserAddedToUnnamedAlbum_MultipleUsers", "<b>%1$s</b> added %2$d photos to an unnamed album %3$s");
        // Four arguments: name, count, album title and time phrase. "Guest", 3, "Trip" and "1 day
        // ago" give "<b>Guest</b> added 3 photos to the album <b>"Trip"</b> 1 day ago".
        defaultStrings.put("Activity_Albums_UserAddedToAlbum", "<b>%1$s</b> added %2$d photos to the album <b>\"%3$s\"</b> %4$s");
        defaultStrings.put("Activity_Albums_UserAddedToAlbum_MultipleUsers", "<b>%1$s</b> added %2$d photos to the album <b>\"%3$s\"</b> %4$s");
        // Just-added forms: the single variants take only the name, or name and title; the plural
        // ones add %2$d for the count before the title.
        defaultStrings.put("Activity_Albums_UserJustAddedToUnnamedAlbum_Single", "<b>%1$s</b> just added a photo to an unnamed album");
        defaultStrings.put("Activity_Albums_UserJustAddedToAlbum_Single", "<b>%1$s</b> just added a photo to the album <b>\"%2$s\"</b>");
        defaultStrings.put("Activity_Albums_UserJustAddedToUnnamedAlbum", "<b>%1$s</b> just added %2$d photos to an unnamed album");
        defaultStrings.put("Activity_Albums_UserJustAddedToUnnamedAlbum_MultipleUsers", "<b>%1$s</b> just added %2$d photos to an unnamed album");
        defaultStrings.put("Activity_Albums_UserJustAddedToAlbum", "<b>%1$s</b> just added %2$d photos to the album <b>\"%3$s\"</b>");
        defaultStrings.put("Activity_Albums_UserJustAddedToAlbum_MultipleUsers", "<b>%1$s</b> just added %2$d photos to the album <b>\"%3$s\"</b>");
        // Upload failure pair in bold: 5 gives "<b>5 items failed to upload</b>", and 1 uses the
        // fixed singular.
        defaultStrings.put("Activity_Failure_HeaderSingle", "<b>1 item failed to upload</b>");
        defaultStrings.put("Activity_Failure_Header", "<b>%1$d items failed to upload</b>");
        // Download failure pair without markup: 3 gives "3 failed downloads".
        defaultStrings.put("Activity_Failure_Download_HeaderSingle", "1 failed download");
        defaultStrings.put("Activity_Failure_Download_Header", "%1$d failed downloads");
        // Prompt and button for switching on background uploading.
        defaultStrings.put("Activity_BackgroundUploading_Header", "Turn on Location based uploading for better performance");
        defaultStrings.put("Activity_BackgroundUploading_TurnOn", "Turn on");

        // Card action labels; Cards_Allow holds the same text as Generic_Allow.
        defaultStrings.put("Cards_Allow", "Allow");
        defaultStrings.put("Cards_Disable", "Disable");
        defaultStrings.put("Cards_DismissAll", "Dismiss all");
        defaultStrings.put("Cards_SeeAll", "See all");
        // Cloud-sync issue card: the description trio embeds \n\n and numbered steps separated by
        // \n, so the steps appear on separate lines in a plain-text view.
        defaultStrings.put("Cards_iCloudIssue", "iCloud issue");
        defaultStrings.put("Cards_iCloudIssueDescriptionPhone", "Capture can't fetch a photo or a video from iCloud. Please follow these steps in order to attempt to fix the issue:\n\n1. Reboot the phone\n2. Log out of iCloud and in again\n3. Contact customer support");
        defaultStrings.put("Cards_iCloudIssueDescriptionTablet", "Capture can't fetch a photo or a video from iCloud. Please follow these steps in order to attempt to fix the issue:\n\n1. Reboot the tablet\n2. Log out of iCloud and in again\n3. Contact customer support");
        defaultStrings.put("Cards_iCloudIssueDescriptionIPad", "Capture can't fetch a photo or a video from iCloud. Please follow these steps in order to attempt to fix the issue:\n\n1. Reboot the iPad\n2. Log out of iCloud and in again\n3. Contact customer support");
        // Header and description for a background-upload card; the button name is in typographic
        // quotes.
        defaultStrings.put("Cards_AndroidBackgroundUploadingHeader", "Important setting");
        defaultStrings.put("Cards_AndroidBackgroundUploadingDescription", "Tap “Allow” to back up your photos and videos even if you don't open Capture app often");
        // Upload tip header and a Phone/Tablet/IPad trio of descriptions.
        defaultStrings.put("Cards_UploadtipHeader", "Give Capture time to upload all your photos");
        defaultStrings.put("Cards_UploadtipDescriptionPhone", "Tip: for faster uploading, connect your phone to a charger and wifi, and keep Capture open until the backup completes");
        defaultStrings.put("Cards_UploadtipDescriptionTablet", "Tip: for faster uploading, connect your tablet to a charger and wifi, and keep Capture open until the backup completes");
        defaultStrings.put("Cards_UploadtipDescriptionIPad", "Tip: for faster uploading, connect your iPad to a charger and wifi, and keep Capture open until the backup completes");
        // Storage warning title and a count of gigabytes; %1$d takes a whole number, so 12 gives
        // "At least 12 GB more is needed to back up all your photos", and a double argument would
        // throw IllegalFormatConversionException.
        defaultStrings.put("Cards_NeedMoreCaptureStorage_Title", "You'll need more Capture storage");
        defaultStrings.put("Cards_NeedMoreCaptureStorage_Text", "At least %1$d GB more is needed to back up all your photos");
        // Illustrated tip header and its device trio.
        defaultStrings.put("Cards_IllustratedUploadTipHeader", "For faster backup");
        defaultStrings.put("Cards_IllustratedUploadTipDescriptionPhone", "When uploading many photos at once, you should leave the Capture app open and connect the phone to a charger.");
        defaultStrings.put("Cards_IllustratedUploadTipDescriptionTablet", "When uploading many photos at once, you should leave the Capture app open and connect the tablet to a charger.");
        defaultStrings.put("Cards_IllustratedUploadTipDescriptionIPad", "When uploading many photos at once, you should leave the Capture app open and connect the iPad to a charger.");
        // Missing-permission card: header, description and action.
        defaultStrings.put("Cards_AndroidUnusedAppRestrictionHeader", "Missing permissions");
        defaultStrings.put("Cards_AndroidUnusedAppRestrictionDescription", "In order for Capture to keep backing up your photos and videos reliably in the background, please go to your phone settings and disable the option to remove permissions for unused apps");
        defaultStrings.put("Cards_AndroidUnusedAppRestrictionAction", "Go to phone settings");

        // Two integers, done then total: 3 and 10 give "Downloading 3 of 10".
        defaultStrings.put("Cards_Download_Title", "Downloading %1$d of %2$d");
        // Body and cancel action for the download card.
        defaultStrings.put("Cards_Download_Text","Keep Capture open and connected to the internet to speed things up.");
        defaultStrings.put("Cards_Download_Cancel_Action", "Cancel download");
        // Completion and cancellation titles without counts.
        defaultStrings.put("Cards_Download_complete", "Download complete");
        defaultStrings.put("Cards_Download_cancel", "Download cancelled");
        // Completion texts in a plural trio and a singular trio, each routed by the trailing
        // Phone. getMaybePlural(8, "Cards_Download_complete_text_singularPhone",
        // "Cards_Download_complete_textPhone") returns "8 items were successfully downloaded to
        // this phone" on a phone, and the tablet text on an Android tablet.
        defaultStrings.put("Cards_Download_complete_textPhone", "%1$d items were successfully downloaded to this phone");
        defaultStrings.put("Cards_Download_complete_textTablet", "%1$d items were successfully downloaded to this tablet");
        defaultStrings.put("Cards_Download_complete_textIPad", "%1$d items were successfully downloaded to this iPad");
        // Singular trio with the count written out, so getMaybePlural returns it unformatted.
        defaultStrings.put("Cards_Download_complete_text_singularPhone", "1 item was successfully downloaded to this phone");
        defaultStrings.put("Cards_Download_complete_text_singularTablet", "1 item was successfully downloaded to this tablet");
        defaultStrings.put("Cards_Download_complete_text_singularIPad", "1 item was successfully downloaded to this iPad");
        // Cancelled-download pair: 4 gives "4 items were successfully downloaded before the
        // download was cancelled".
        defaultStrings.put("Cards_Download_cancel_text","%1$d items were successfully downloaded before the download was cancelled");
        defaultStrings.put("Cards_Download_cancel_text_singular","1 item was successfully downloaded before the download was cancelled");
        // Completion-with-errors title, counts and action.
        defaultStrings.put("Cards_Download_complete_error", "Download completed with errors");
        // Two integers, failed then total: 2 and 10 give "2 of 10 items failed to download".
        defaultStrings.put("Cards_Download_complete_error_text", "%1$d of %2$d items failed to download");
        defaultStrings.put("Cards_Download_complete_error_action", "View failed items");
        // Question heading the cancel dialog; the confirm action is Cards_Download_Cancel_Action.
        defaultStrings.put("Cards_Download_CancelDialog_Title", "Cancel all downloads?");

        // Location-upload card title, text and action; the action names the setting value after a
        // colon.
        defaultStrings.put("Cards_LocationBasedUpload_Title", "Important setting");
        defaultStrings.put("Cards_LocationBasedUpload_Text", "Location access allows Capture to automatically back up your photos, even if you don't open the app for a while.");
        defaultStrings.put("Cards_LocationBasedUpload_Action", "Set location access to: Always");

        // Contains a non-ASCII symbol typed directly into the source, so javac must read the file
        // in the encoding it was saved in; a mismatched encoding stores garbled characters here.
        defaultStrings.put("Cards_CelebrateLocationBasedUpload_Title", "Great 🎉 Your backups will run faster");
        // Two <p> paragraphs with a <b> span; needs an HTML-capable view.
        defaultStrings.put("Cards_CelebrateLocationBasedUpload_Text", "<p>Location Based Uploading is now turned on.</p><p>Keeping Location Access set to <b>Always</b> will ensure continuous and reliable backup of your photos, even if you don't open Capture for a while.</p>");

        // Confirmation card: title and a text with the setting value in bold.
        defaultStrings.put("Cards_ConfirmLocationBasedUpload_Title", "Location based uploading is turned on");
        defaultStrings.put("Cards_ConfirmLocationBasedUpload_Text", "Keeping Location Access set to <b>Always</b> will ensure continuous and reliable backup of your photos, even if you don't open Capture for a while.");

        // Permission-granted card title and a Phone/Tablet/IPad trio of HTML texts.
        defaultStrings.put("Cards_CelebratePhotosPermissions_Title", "Backup is working properly");
        defaultStrings.put("Cards_CelebratePhotosPermissions_TextPhone", "<p>Thanks for granting Capture permissions to back up your photos.</p><p>Please open the app regularly and connect your phone to power to speed up your backups.</p>");
        defaultStrings.put("Cards_CelebratePhotosPermissions_TextTablet", "<p>Thanks for granting Capture permissions to back up your photos.</p><p>Please open the app regularly and connect your tablet to power to speed up your backups.</p>");
        defaultStrings.put("Cards_CelebratePhotosPermissions_TextIPad", "<p>Thanks for granting Capture permissions to back up your photos.</p><p>Please open the app regularly and connect your iPad to power to speed up your backups.</p>");

        // First-favorite card: title, description and action.
        defaultStrings.put("Cards_FirstFavoritedPhoto_Title", "You've just favorited your first photo!");
        defaultStrings.put("Cards_FirstFavoritedPhoto_Description", "Use Search to easily find your favorite photos, as well as people and places.");
        defaultStrings.put("Cards_FirstFavoritedPhoto_Action", "See your favorites here");

        // Favorites import card title, a device trio of descriptions with single-quoted
        // 'Favorite', and the action label.
        defaultStrings.put("Cards_Import_FavoritedPhoto_Title", "Import favorites");
        defaultStrings.put("Cards_Import_FavoritedPhoto_DescriptionPhone", "You have marked photos with 'Favorite' in your phone gallery. Would you like to mark them as favorites in Capture as well?");
        defaultStrings.put("Cards_Import_FavoritedPhoto_DescriptionTablet", "You have marked photos with 'Favorite' in your tablet gallery. Would you like to mark them as favorites in Capture as well?");
        defaultStrings.put("Cards_Import_FavoritedPhoto_DescriptionIPad", "You have marked photos with 'Favorite' in your iPad gallery. Would you like to mark them as favorites in Capture as well?");
        defaultStrings.put("Cards_Import_FavoritedPhoto_Action", "Import");

        // Card header and description about edited photos; no arguments.
        defaultStrings.put("Cards_RevisionsEnabledHeader", "Support for edited photos");
        defaultStrings.put("Cards_RevisionsEnabledDescription", "We are now backing up additional information for edited photos. Some of your photos may appear to be uploading again in the process");
        // Action label for the face-grouping card.
        defaultStrings.put("Cards_FacialGrouping_TrySearch", "Try search");

        // Collection name in %1$s inside bold tags: "Summer" gives "<b>New Collection:
        // Summer!</b>".
        defaultStrings.put("Cards_CollectionHeader", "<b>New Collection: %1$s!</b>");
        // Fixed description and preview action for the collection card.
        defaultStrings.put("Cards_CollectionDescription", "Enjoy this special collection of photos from your autumn travels abroad throughout the years");
        defaultStrings.put("Cards_Collection_Preview_Action", "Preview Collection");
        // Explainer Views
        defaultStrings.put("LearnMoreRevisionsEnabled_Ios", "We are working on adding support for photos and videos which have been edited on your device, by backing up all versions of a photo. This means that if a photo is edited on your iPhone, we will detect and show the latest version in Capture. Later it will be possible to access the original version of an edited photo.");
        // Platform-suffixed explanation; getString does not route by _Ios or _Android, so the
        // caller names the key.
        defaultStrings.put("LearnMoreRevisionsEnabled_Android", "We have added support for photos and videos which have been edited on your device, by backing up all versions of a photo. This will enable us to retrieve photo location on some devices which add the location info after the photo is taken, and will improve Free up space functionality to include these photos.");

        // Dialogues
        defaultStrings.put("Dialog_Import_FavoritePhoto_Title", "Import complete");
        defaultStrings.put("Dialog_Import_FavoritePhoto_InfoPhone", "To view your favorite photos simply tap on the Favorites filter.\n\nAnd from now on, when you mark photos as favorites in your phone gallery, they will automatically be marked as favorites in Capture \uD83D\uDE0A");
        // Tablet value of the trio with the same escape and paragraph break.
        defaultStrings.put("Dialog_Import_FavoritePhoto_InfoTablet", "To view your favorite photos simply tap on the Favorites filter.\n\nAnd from now on, when you mark photos as favorites in your tablet gallery, they will automatically be marked as favorites in Capture \uD83D\uDE0A");
        // iPad value of the trio, reached only when the platform is "iOS".
        defaultStrings.put("Dialog_Import_FavoritePhoto_InfoIPad", "To view your favorite photos simply tap on the Favorites filter.\n\nAnd from now on, when you mark photos as favorites in your iPad gallery, they will automatically be marked as favorites in Capture \uD83D\uDE0A");

        // Info screen title and HTML text with two paragraphs.
        defaultStrings.put("LocationBasedUploadInfo_Title", "Back up your photos faster");
        defaultStrings.put("LocationBasedUploadInfo_Text", "<p>Location Based Uploading allows Capture to back up your photos even if you don't open the app for a while.</p><p>Your location will never be stored or shared with anyone.</p>");
        // Action hint trio ending with a colon, so the setting instruction that follows it is
        // shown separately.
        defaultStrings.put("LocationBasedUploadInfo_ActionHintPhone", "You will be taken to Capture settings on your phone. Please select Location and:");
        defaultStrings.put("LocationBasedUploadInfo_ActionHintTablet", "You will be taken to Capture settings on your tablet. Please select Location and:");
        defaultStrings.put("LocationBasedUploadInfo_ActionHintIPad", "You will be taken to Capture settings on your iPad. Please select Location and:");
        // Alternative title and text for the case where the permission was refused; the title
        // repeats the normal one.
        defaultStrings.put("LocationBasedUploadInfo_Bad_Title", "Back up your photos faster");
        defaultStrings.put("LocationBasedUploadInfo_Bad_Text", "<p>Allow Location Based Uploading so Capture can back up your photos even if you don't open the app for a while.</p><p>Your location will never be stored or shared with anyone.</p>");

        // Samsung
        defaultStrings.put("Samsung_DisableBatteryOptimizationInstructions", "On the next screen, tap on “Unmonitored apps”, choose “Add apps” and select Capture from the list.");
        // Device-maker-specific notice as a Phone/Tablet/IPad trio, including an iPad value,
        // because getString rewrites the Phone key on every device whose category is not "Phone".
        defaultStrings.put("Samsung_SmartManagerNotInstalledPhone", "Samsung Smart Manager is not installed on this phone!");
        defaultStrings.put("Samsung_SmartManagerNotInstalledTablet", "Samsung Smart Manager is not installed on this tablet!");
        defaultStrings.put("Samsung_SmartManagerNotInstalledIPad", "Samsung Smart Manager is not installed on this iPad!");

        // Generisch
        defaultStrings.put("Activity_LearnMore", "Learn more");

        // Permissions
        defaultStrings.put("Permission_FileAccess_Header", "Capture wants to access your photos");
        // Permission texts for photo access; the _Ios14 variant and the temporary-denial text are
        // separate keys.
        defaultStrings.put("Permission_FileAccess_Text", "Capture needs access to show and back up your photos. You can enable this in Settings for Capture.");
        // The _Ios14 suffix is part of the key name only; nothing here checks the OS version, so
        // the caller selects it.
        defaultStrings.put("Permission_FileAccess_Text_Ios14", "Capture needs access to \"All photos\" to show them and do backup. For the app to work properly, you must enable this in Settings for Capture.");
        defaultStrings.put("Permission_FileAccessTemporaryDenied_Text", "Capture needs access to show and back up your photos.");
        // Button label opening the system settings.
        defaultStrings.put("Permission_FileAccess_OpenSettingsButtonText", "Open Settings");
        // Media-location permission header and description.
        defaultStrings.put("Permission_AccessMediaLocation_Header","Capture wants to access location in photos");
        defaultStrings.put("Permission_AccessMediaLocation_Description", "This will improve your search experience in Capture, and let you filter photos and videos by their location.");

        // The _Android, _iOS and _iOS13 action labels are chosen by the caller; getString has no
        // routing for these suffixes.
        defaultStrings.put("PhotosPermissionsInfo_GiveAccess_Action_Android", "Allow access");
        defaultStrings.put("PhotosPermissionsInfo_GiveAccess_Action_iOS", "Allow Full Access to photos");
        defaultStrings.put("PhotosPermissionsInfo_ProceedWithLimitedAccess_Action_iOS", "Proceed with Limited Access");
        defaultStrings.put("PhotosPermissionsInfo_ProceedWithNoAccess_Action_iOS", "Proceed without access");
        defaultStrings.put("PhotosPermissionsInfo_GiveAccess_Action_iOS13", "Allow access");
        // Carries <b> and <br> markup, so the two-line layout and emphasis appear only in an
        // HTML-capable view.
        defaultStrings.put("PhotosPermissionsInfo_Explanation", "For <b>automatic backup</b>, Capture needs <b>Full Access</b> to your photos.<br><br>If you proceed without access the app can only be used to see albums and photos that have already been backed up.");
        defaultStrings.put("PhotosPermissionsInfo_Explanation_iOS13", "For Capture to work and back up your photos, the app needs 'Read and Write' access.");

        // Counts split over two lines: "%1$d\n albums" with 12 gives "12", a newline, then "
        // albums" with its leading space kept. The _Single keys hold the same layout for 1.
        defaultStrings.put("Me_Header_AlbumCount", "%1$d\n albums");
        defaultStrings.put("Me_Header_AlbumCount_Single", "1\n album");
        // Photo count pair with the same two-line layout as the album counts.
        defaultStrings.put("Me_Header_PhotoCount", "%1$d\n photos");
        defaultStrings.put("Me_Header_PhotoCount_Single", "1\n photo");
        // Profile header labels; neither takes arguments.
        defaultStrings.put("Me_Header_Add_Selfie","Add profile photo");
        defaultStrings.put("Me_Header_CaptureBetaUser", "Capture beta user");

        // Camera action label.
        defaultStrings.put("Me_Camera_Retake", "Retake");

        // Updates heading and empty text; the heading shares its text with Main_Updates.
        defaultStrings.put("Me_Heading_Updates", "Updates");
        defaultStrings.put("Me_No_Updates", "There are no updates at the moment");

        // Tooltip pair for the memories cards.
        defaultStrings.put("Me_Tooltip_Memories_Header", "Memories");
        defaultStrings.put("Me_Tooltip_Memories_Description", "Tap on a card to experience these moments again.");

        // Sync notification texts: an action, a progress line, a retry count and a completion
        // title.
        defaultStrings.put("Sync_Notification_CancelDownloads","Cancel downloads");
        // %1$d%% gives a number followed by a percent sign: 75 gives "Downloading: 75%". The value
        // must be integral.
        defaultStrings.put("Sync_Notification_DownloadProgress", "Downloading: %1$d%%");
        // Plain count without a percent sign: 3 gives "Retrying downloads: 3".
        defaultStrings.put("Sync_Notification_RetryingDownloads","Retrying downloads: %1$d");
        defaultStrings.put("Sync_Notification_DownloadComplete", "Download complete");

        // Already-local trio routed by the trailing Phone.
        defaultStrings.put("Sync_AlreadyLocalPhone", "This item already exists on your phone");
        defaultStrings.put("Sync_AlreadyLocalTablet", "This item already exists on your tablet");
        defaultStrings.put("Sync_AlreadyLocalIPad", "This item already exists on your iPad");

        // Shown when the user needs to log in again.
        defaultStrings.put("BackgroundNotification_LoggedOut_Title","You have been logged out of Capture.");
        // Body for the logged-out notification; it has no placeholder.
        defaultStrings.put("BackgroundNotification_LoggedOut", "To resume backup of your photos and videos, please click here to login again.");

        // Upload progress states and title.
        defaultStrings.put("UploadProgress_Status_Completed", "Completed");
        defaultStrings.put("UploadProgress_Status_Preparing", "Preparing...");
        defaultStrings.put("UploadProgress_Status_Failed", "Failed to upload");
        defaultStrings.put("UploadProgress_Title", "Backing up your photos");

        // Asset Picker
        defaultStrings.put("AssetPicker_SelectAnAlbum", "Select an album");

        // In-App-Purchase
        defaultStrings.put("IAP_CancelSubscriptionTitle", "Cancel your subscription");
        // Subscription cancel and purchase-failure texts; the error keys give separate messages
        // for each failing step.
        defaultStrings.put("IAP_CancelSubscriptionMessage", "To cancel your subscription plan please go to Settings");
        defaultStrings.put("IAP_BuyFailedTitle","Could not complete purchase");
        defaultStrings.put("IAP_ErrorGetAppStoreProducts","Could not fetch app store products.");
        defaultStrings.put("IAP_ErrorGetGrants","Could not fetch active subscriptions.");
        defaultStrings.put("IAP_ErrorUploadReceiptFailed","An error occurred while contacting the server to complete the purchase.");
        // Plain sentence with no specifiers.
        defaultStrings.put("IAP_UnlimitedStorageHeading", "As a Telenor mobile customer, you are entitled to unlimited storage in Capture at no extra cost, so you never have to worry about running out of space.");
        // Lead-in sentence ending with a colon before the subscription list.
        defaultStrings.put("IAP_StillCuriousHeading", "Still curious about our subscriptions and prices? See below:");
        defaultStrings.put("IAP_Subscriptions", "Subscriptions");
        // %s takes a trial phrase: the value of IAP_MonthFree gives "Subscribe and receive a 1
        // month free trial (first subscription only)". %s also accepts non-string arguments
        // through their toString.
        defaultStrings.put("IAP_FreeTrial","Subscribe and receive a %s (first subscription only)");
        // Subscription information header.
        defaultStrings.put("IAP_SubscriptionInfoHeader","Subscription information");
        // Store billing terms as fixed text; the hour figures are part of the wording and are not
        // computed here.
        defaultStrings.put("IAP_SubscriptionInfoText1","Your iTunes account will be charged for renewal within 24-hours prior to the end of the current period, at the same price. The subscription automatically renews unless auto-renew is turned off at least 24-hours before the end of the current period. You can turn it off at any time in your iTunes account settings.");
        defaultStrings.put("IAP_SubscriptionInfoText2", "Payment will be charged at the listed price to your iTunes account only when the purchase has been confirmed.");
        // Short titles for the two information paragraphs.
        defaultStrings.put("IAP_SubscriptionInfoTitle1", "Subscriptions will renew automatically");
        defaultStrings.put("IAP_SubscriptionInfoTitle2", "You can choose to pay yearly or monthly");
        defaultStrings.put("IAP_SubscriptionOwnedByOtherUserText", "There is an active subscription under your current Apple user which is linked to a different CONNECT user. Please contact customer service for more information.");
        // Wait text shown on the subscription page.
        defaultStrings.put("IAP_SubscriptionPageWaitText", "Please wait...");
        // CDATA-wrapped sentence with two anchor tags whose targets are fixed in the text; no
        // format arguments.
        defaultStrings.put("IAP_TosAcceptTextWithLink", "<![CDATA[By upgrading your storage you accept the <a href=\"https://legal.example/ToS/capturetos-en.html\">terms of service of Capture</a>, and the associated <a href=\"https://legal.example/ToS/privacy-en.html\">privacy statement.</a>]]>");
        // Button and message keys for managing and changing a plan.
        defaultStrings.put("IAP_ManageSubscriptionsButtonTitle", "Settings");
        defaultStrings.put("IAP_UpgradeSubscriptionMessage", "To change your subscription plan please go to Settings");
        defaultStrings.put("IAP_UpgradeSubscriptionTitle", "Change your subscription plan");
        // Storage section title and the unlimited label.
        defaultStrings.put("IAP_YourStorageTitle", "Your storage in Capture");
        defaultStrings.put("IAP_StorageUnlimited", "Unlimited storage");
        // Section titles for monthly and annual subscriptions.
        defaultStrings.put("IAP_MonthlySubscriptionsTitle", "Monthly subscriptions");
        defaultStrings.put("IAP_AnnualSubscriptionsTitle", "Annual subscriptions");
        // Titles and button for changing, adding or managing storage.
        defaultStrings.put("IAP_ChangeStorageTitle", "Change your subscription");
        defaultStrings.put("IAP_AddStorageTitle", "Add storage");
        defaultStrings.put("IAP_ManageSubscriptionButtonText", "Manage subscription");
        // One price text per period: "4.99" gives "4.99 / month", and the yearly key does the same
        // with "/ year".
        defaultStrings.put("IAP_PricePerMonth", "%1$s / month");
        defaultStrings.put("IAP_PricePerYear", "%1$s / year");
        // Empty and loading placeholders for the subscription list.
        defaultStrings.put("IAP_EmptyPlaceholder", "No subscriptions available");
        defaultStrings.put("IAP_LoadingPlaceholder", "Loading subscriptions...");
        // Renewal notice for the Android store; plain text.
        defaultStrings.put("IAP_Android_InfoRenewAndCancel", "Subscriptions will renew automatically, you can cancel your subscription anytime.");
        // Warnings when the chosen plan is smaller than the stored or incoming photos, with two
        // answer buttons below.
        defaultStrings.put("IAP_SelectedSubTooSmall", "This subscription does not have enough storage for the photos you already have in Capture.");
        defaultStrings.put("IAP_SelectedSubWillBecomeTooSmall", "This subscription does not have enough storage for the photos you are currently backing up to Capture.");
        defaultStrings.put("IAP_ContinueAnyway", "Continue anyway");
        defaultStrings.put("IAP_ChooseAnother", "Choose another");
        // Both placeholders are integral gigabyte counts: 100 and 37 give "100 GB (37 GB used)".
        // The Accurate variant takes the used amount as preformatted text through %2$s, such as
        // "36.8 GB".
        defaultStrings.put("IAP_SpaceUsed", "%1$d GB (%2$d GB used)");
        defaultStrings.put("IAP_SpaceUsedAccurate", "%1$d GB (%2$s used)");

        // Trial
        defaultStrings.put("IAP_DayFree", "1 day free trial");
        // Trial-length pairs per unit for getMaybePlural: getMaybePlural(2, "IAP_WeekFree",
        // "IAP_WeeksFree") returns "2 weeks free trial", which fits the %s of IAP_FreeTrial or the
        // %1$s of PostLogin_ChooseSubscription_StartTrial.
        defaultStrings.put("IAP_DaysFree", "%d days free trial");
        defaultStrings.put("IAP_WeekFree", "1 week free trial");
        defaultStrings.put("IAP_WeeksFree", "%d weeks free trial");
        defaultStrings.put("IAP_MonthFree", "1 month free trial");
        defaultStrings.put("IAP_MonthsFree", "%d months free trial");
        defaultStrings.put("IAP_YearFree", "1 year free trial");
        defaultStrings.put("IAP_YearsFree", "%d years free trial");
        // Status label for an active subscription.
        defaultStrings.put("IAP_Active", "Active");

        // iOS permission prompts
        defaultStrings.put("Permission_CameraUsageDescription", "This will enable you to take photos and directly upload them to Capture");
        // Usage texts for system permission prompts; the two location keys below hold identical
        // text under separate keys.
        defaultStrings.put("Permission_MicrophoneUsageDescription", "This will enable you to take videos and directly upload them to Capture");
        defaultStrings.put("Permission_PhotoLibraryUsageDescription", "Select “Allow Access to All Photos” to view, share, and back up your photos in Capture");
        // Identical to the next key; the two are resolved independently.
        defaultStrings.put("Permission_LocationWhenInUseUsageDescription", "Capture wants to use your location to upload photos when you are connected to WiFi. Set to Always to ensure more reliable photo uploads when you connect to WiFi in familiar locations like home or work.");
        defaultStrings.put("Permission_LocationAlwaysAndWhenInUseUsageDescription", "Capture wants to use your location to upload photos when you are connected to WiFi. Set to Always to ensure more reliable photo uploads when you connect to WiFi in familiar locations like home or work.");
        defaultStrings.put("Permission_LocalNetworkUsageDescription", "This will enable you to cast photos to a TV which supports Chromecast.");

        // Share Extension
        defaultStrings.put("ShareExtension_FailedToProcessElement", "Failed to process element");
        // Share-extension error texts and header.
        defaultStrings.put("ShareExtension_FailedShare", "Couldn't share files");
        defaultStrings.put("ShareExtension_Header", "Share to Capture");
        // %ld is not a java.util.Formatter conversion: getString returns the text as stored, but
        // formatString on this key throws UnknownFormatConversionException.
        defaultStrings.put("ShareExtension_FailedShareN", "Failed to share %ld file(s)");

        // Sharing
        defaultStrings.put("Generic_ErrorsOccurred", "The following error(s) occurred:");
        // Error list header and not-enough-space title for sharing.
        defaultStrings.put("Generic_NotEnough_Space", "Not enough space");
        // The %1$lld and %2$lld specifiers, like %ld, are not understood by java.util.Formatter,
        // so formatString on this Phone/Tablet/IPad trio throws UnknownFormatConversionException;
        // getString returns the text as stored.
        defaultStrings.put("Generic_SpaceRequirementPhone", "Share requires %1$lld bytes but space left on your phone is %2$lld");
        defaultStrings.put("Generic_SpaceRequirementTablet", "Share requires %1$lld bytes but space left on your tablet is %2$lld");
        defaultStrings.put("Generic_SpaceRequirementIPad", "Share requires %1$lld bytes but space left on your iPad is %2$lld");

        // Notification title and body pairs; two of the titles share the same text under different
        // keys.
        defaultStrings.put("IosNotification_Backgrounded_Title", "Did you know?");
        defaultStrings.put("IosNotification_Backgrounded_Body", "Your photos will upload faster while Capture is open!");
        defaultStrings.put("IosNotification_ForceQuit_Title", "Did you know?");
        defaultStrings.put("IosNotification_ForceQuit_Body", "Photos can't be uploaded if you force Capture to close!");
        defaultStrings.put("IosNotification_LocationBasedUpload_Title", "Back up your photos faster");
        defaultStrings.put("IosNotification_LocationBasedUpload_Body", "Open Capture to learn how you can back up your photos faster and more reliably");

        // %@ is not a java.util.Formatter conversion either, so this text is usable through
        // getString but formatString on it throws UnknownFormatConversionException.
        defaultStrings.put("Spotlight_AlbumLastUpdatedDescription", "Album last updated %@");

        // Notifications
        defaultStrings.put("Notification_BackgroundBackupHeader", "Background uploading");
        // Notification headers and descriptions for background uploading and remaining uploads.
        defaultStrings.put("Notification_BackgroundBackupDescription", "Capture is backing up your recent photos and videos.");
        defaultStrings.put("Notification_RemainingUploadsHeader", "Uploads remaining");
        // %1$d counts pending files: 25 gives "25 files might still need uploading. Open Capture
        // to speed up the process."
        defaultStrings.put("Notification_RemainingUploadsDescription", "%1$d files might still need uploading. Open Capture to speed up the process.");
        // Notification channel and channel-group names; these are labels only, and the channel
        // identifiers are not defined here.
        defaultStrings.put("Notification_ChannelName_General", "General");
        defaultStrings.put("Notification_ChannelName_Promotional", "Promotional");
        defaultStrings.put("Notification_ChannelName_Service", "Service info");
        defaultStrings.put("Notification_ChannelName_Account", "My account");
        defaultStrings.put("Notification_ChannelName_FreeUpSpace", "Free Up Space");
        defaultStrings.put("Notification_ChannelGroupName_Photos", "Photos");
        defaultStrings.put("Notification_ChannelName_PhotoDownloads", "Photo downloads");
        defaultStrings.put("Notification_ChannelName_PhotoUploads", "Photo uploads");
        defaultStrings.put("Notification_ChannelGroupName_Albums", "Albums");
        defaultStrings.put("Notification_ChannelName_Subscribers", "Participants");
        defaultStrings.put("Notification_ChannelName_Comments", "Comments");
        defaultStrings.put("Notification_ChannelName_PhotosAdded", "New photos");

        // Search
        defaultStrings.put("Search_CountPhotos", "Search in %d photos");
        // Processing notices for people and places search; no arguments.
        defaultStrings.put("Search_ProcessingPeople", "We are currently processing searching by people, please check back shortly.");
        defaultStrings.put("Search_ProcessingPlaces", "We are currently processing searching by places, please check back shortly.");

        // Storage Breakdown
        defaultStrings.put("Storage_Breakdown_AmountLabel", "%d GB");
        // Labels for where storage came from; the caller maps each source to its key.
        defaultStrings.put("Storage_Breakdown_CostFree", "Free");
        defaultStrings.put("Storage_Breakdown_SourceCapture", "Granted by Capture");
        defaultStrings.put("Storage_Breakdown_SourceB2B", "Telenor Subscription");
        defaultStrings.put("Storage_Breakdown_SourceWeb", "Purchased on web");
        defaultStrings.put("Storage_Breakdown_SourceApple", "Apple AppStore");
        defaultStrings.put("Storage_Breakdown_SourceAndroid", "Google Play Store");
        defaultStrings.put("Storage_Breakdown_SourceConnect", "Purchased on old web store");
        defaultStrings.put("Storage_Breakdown_SourceCustomerSupport", "Granted by Customer Support");
        defaultStrings.put("Storage_Breakdown_SourceOther", "Other sources");

        // Add From Camera
        defaultStrings.put("AddFromCamera_NeedPermission_Header", "Permission needed");
        // The message names a settings path with ">" as a literal character between the levels.
        defaultStrings.put("AddFromCamera_NeedPermission_Message","In order to use the camera from Capture you must enable access to your camera in iOS Settings > Capture");

        // Service status
        defaultStrings.put("ServiceStatus_Header", "Service Status Update");
        // Generic service status text with no details inserted.
        defaultStrings.put("ServiceStatus_Unknown", "We're having some issues with the service, but are working to get everything up and running shortly.");

        // Uploads Debug screen
        defaultStrings.put("Uploads_Failures", "%d Failures");
        // Unlike most singular keys, this one carries %d itself, so getMaybePlural(1,
        // "Uploads_Failure", "Uploads_Failures") returns the stored "%d Failure" unformatted,
        // while formatString("Uploads_Failure", 1) gives "1 Failure".
        defaultStrings.put("Uploads_Failure", "%d Failure");
        // %d is the number of distinct kinds: 3 gives "of 3 kinds", which reads as a continuation
        // of the failure count.
        defaultStrings.put("Uploads_Failure_Kinds", "of %d kinds");
        // Titles of the uploads and errors screens.
        defaultStrings.put("Uploads_Title", "Uploads");
        defaultStrings.put("Error_List_Title", "Errors");
        // Error list entries: Attempts and Number take integers and Last_Attempt takes the time as
        // text, so 4 gives "Attempts: 4" and 7 gives "#7".
        defaultStrings.put("Error_Attempts", "Attempts: %d");
        defaultStrings.put("Error_Number", "#%d");
        defaultStrings.put("Error_Last_Attempt", "Last attempt: %s");
        // %s takes the connection type name: "WiFi" gives "Connected via WiFi"; the next key
        // covers no connection.
        defaultStrings.put("Stats_Connection", "Connected via %s");
        defaultStrings.put("Stats_No_Connection", "Not connected");
        // Stats_On_Phone ends in Phone, so getString rewrites it on tablets and iPads to one of
        // the two keys below.
        defaultStrings.put("Stats_On_Phone", "Items on your phone");
        defaultStrings.put("Stats_On_Tablet", "Items on your tablet");
        defaultStrings.put("Stats_On_IPad", "Items on your iPad");
        // Counters' labels for uploaded and queued items; the numbers are shown beside them.
        defaultStrings.put("Stats_In_Capture", "Items uploaded to Capture");
        defaultStrings.put("Stats_In_Queue", "Items in upload queue");
        // Error title and description pairs for the upload debug list; some titles have no
        // description key.
        defaultStrings.put("Error_Unknown", "Unknown Error");
        defaultStrings.put("Error_Unknown_Description", "We were unable to determine what went wrong");
        defaultStrings.put("Error_Network_Failure", "Intermittent network failure");
        defaultStrings.put("Error_Network_Failure_Description", "This usually occurs when your WiFi signal is weak. Try moving closer to the router");
        defaultStrings.put("Error_File_Not_Found", "File not found");
        defaultStrings.put("Error_File_Not_Found_Description", "The file being uploaded seems to have been removed before we were able to upload it");
        defaultStrings.put("Error_Permission", "Permission denied");
        defaultStrings.put("Error_Permission_Description", "Capture does not have permissions to read the file");
        defaultStrings.put("Error_Data_Unavailable", "Data unavailable");
        // Titles without description keys; a lookup of a missing description returns null.
        defaultStrings.put("Error_Bad_Checksum", "Bad Checksum");
        defaultStrings.put("Error_Size_Changed", "File size Changed");
        defaultStrings.put("Error_Size_Changed_Description", "It seems the file has changed before we were able to upload it");
        // Out-of-storage title and a Phone/Tablet/IPad trio of descriptions.
        defaultStrings.put("Error_Out_Of_Space", "Out of storage");
        defaultStrings.put("Error_Out_Of_Space_DescriptionPhone", "You seem to be out of storage on your phone. Try Capture's Free Up Space to alleviate the issue");
        defaultStrings.put("Error_Out_Of_Space_DescriptionTablet", "You seem to be out of storage on your tablet. Try Capture's Free Up Space to alleviate the issue");
        defaultStrings.put("Error_Out_Of_Space_DescriptionIPad", "You seem to be out of storage on your iPad. Try Capture's Free Up Space to alleviate the issue");
        // Passes its argument through: formatString("Error_Http", message) returns message, so the
        // error text itself comes from the caller.
        defaultStrings.put("Error_Http", "%s");
        // Playback error for remote items while offline.
        defaultStrings.put("Error_Play_Remote_Offline", "Cannot play this file offline");

        // Search tabs
        defaultStrings.put("Search_Places", "Places");
        // Search tab labels.
        defaultStrings.put("Search_People", "People");

        // Welcome
        defaultStrings.put("Welcome_Intro","Get started with Capture by completing the tasks below.");
        // &#x1f389; is a numeric character reference that stays literal until an HTML renderer
        // decodes it.
        defaultStrings.put("Welcome_Outro","Congratulations! &#x1f389; You've completed all the tasks and can now call yourself a pro Capture user.");
        // Two opt-out labels with different wording for continuing and for starting on one's own.
        defaultStrings.put("Welcome_ContinueOnMyOwn","Continue on my own");
        defaultStrings.put("Welcome_GetStartedOnMyOwn","Get started on my own");
        // Confirmation text for hiding the page; typographic apostrophe stored as the character.
        defaultStrings.put("Welcome_Hide_Confirmation_Text", "If you prefer to get started on your own you can hide this page. It won’t show up again.");
        // Task title and help pairs for the getting-started list.
        defaultStrings.put("Welcome_VisitMeAlbumsAndPhotos","Visit Me, Albums and Photos");
        defaultStrings.put("Welcome_VisitMeAlbumsAndPhotos_Help", "Tap the navigation buttons at the bottom of the page to visit all three pages.");
        defaultStrings.put("Welcome_EditPhoto", "Edit a photo");
        defaultStrings.put("Welcome_EditPhoto_Help","Open a photo in fullscreen, tap the edit button, make the changes you want, and save it. The edited version shows up as a new photo.");
        defaultStrings.put("Welcome_CreateAlbumAndShare", "Create an album and share it");
        // The ´ marks around + are literal acute accent characters, not ASCII quotes.
        defaultStrings.put("Welcome_CreateAlbumAndShare_Help", "On the albums page, tap the ´+´ button in the top left corner to create a new album. Give it a name, add photos, and share it with a friend.");
        defaultStrings.put("Welcome_BackUpAllPhotos", "Back up all photos");
        // _Help_Phone, _Help_IPad and _Help_Tablet form a trio even though they are listed in
        // another order; getString rewrites _Help_Phone into _Help_Tablet or _Help_IPad, and the
        // position of the puts does not matter in a HashMap.
        defaultStrings.put("Welcome_BackUpAllPhotos_Help_Phone","If there are many photos on your phone, back them up faster by keeping Capture open and connected to WiFi. The longer Capture is open on your phone, the faster your photos will upload!");
        defaultStrings.put("Welcome_BackUpAllPhotos_Help_IPad","If there are many photos on your iPad, back them up faster by keeping Capture open and connected to WiFi. The longer Capture is open on your iPad, the faster your photos will upload!");
        defaultStrings.put("Welcome_BackUpAllPhotos_Help_Tablet", "If there are many photos on your tablet, back them up faster by keeping Capture open and connected to WiFi. The longer Capture is open on your tablet, the faster your photos will upload!");
        // Free-up-space task trio with the same suffix routing, followed by one shared help text.
        defaultStrings.put("Welcome_FreeUpSpace_Phone", "Free up space on your phone");
        defaultStrings.put("Welcome_FreeUpSpace_IPad", "Free up space on your iPad");
        defaultStrings.put("Welcome_FreeUpSpace_Tablet", "Free up space on your tablet");
        defaultStrings.put("Welcome_FreeUpSpace_Help", "On the Me page, tap the cogwheel in the top right corner to go to settings. Tap the Free up space choice and follow the instructions.");

        //  Search results view
        defaultStrings.put("SearchLip_Filters_Heading", "Show only");
        // Search result panel headings and empty texts for people and places.
        defaultStrings.put("SearchLip_People_Heading", "People");
        defaultStrings.put("SearchLip_Places_Heading", "Places");
        defaultStrings.put("SearchLip_Missing_People", "We couldn't find any people in this selection");
        defaultStrings.put("SearchLip_Missing_Places", "We couldn't find any places in this selection");
        // See-all label and face-grouping prompt in the search panel.
        defaultStrings.put("SearchLip_SeeAll", "See all");
        defaultStrings.put("SearchLip_FacialGrouping_Message", "Allow Capture to group photos of your favorite people. Manage this at any time in Privacy.");
        // Failure text when a filter cannot be applied.
        defaultStrings.put("Search_Filter_Failed", "Failed to apply the selected filter");
        // %d count: 24 gives "24 results"; plain %d adds no grouping separators.
        defaultStrings.put("Fab_Results", "%d results");
        // Search button label.
        defaultStrings.put("Fab_Search","Search");

        // Offline explanation for search; no arguments.
        defaultStrings.put("Search_Offline_Explanation", "You're currently offline. Please connect to the internet to search for your photos");

        // Notice texts and answers; the heading repeats the text of Photos_Tooltip_Search_Header
        // under its own key.
        defaultStrings.put("SearchLip_Notice_Heading","Need help finding a photo?");
        defaultStrings.put("SearchLip_Notice_Text","Try the new Search function by tapping the button in the bottom corner");
        defaultStrings.put("SearchLip_Notice_try","Try it now");
        defaultStrings.put("SearchLip_Notice_later","Maybe later");
        // Tooltip heading and text; the text differs from Photos_Tooltip_Search_Description only
        // by a comma.
        defaultStrings.put("SearchLip_Tooltip_Heading", "Need help finding a photo?");
        defaultStrings.put("SearchLip_Tooltip_Text", "Tap the new search button to search for people, places, and favorites.");

        // Casting labels and tooltip pairs; none of them take arguments.
        defaultStrings.put("Chromecast_MiniCast_Text","Casting to");
        defaultStrings.put("Chromecast_Autoplay","Autoplay");
        // Error for trying to cast an item not yet synced.
        defaultStrings.put("Error_Chromecast_Uncynced", "Cannot cast unsynced photos");
        // Promotion popup heading and text.
        defaultStrings.put("Chromecast_Promote_Popup_Heading", "New Feature");
        defaultStrings.put("Chromecast_Promote_Popup_Text", "Chromecast is now available in Capture");
        defaultStrings.put("Chromecast_Tooltip_Autoplay_Text","Tap on the toggle to turn on autoplay of your photos");
        defaultStrings.put("Chromecast_Tooltip_Direction_Heading","Change direction");
        defaultStrings.put("Chromecast_Tooltip_Direction_Text","Tap on the icon to change the autoplay direction");
        defaultStrings.put("Chromecast_Tooltip_Go_Timeline_Heading","Go to all photos");
        defaultStrings.put("Chromecast_Tooltip_Go_Timeline_Text","Tap the icon to view all photos (this photo will continue casting)");
        defaultStrings.put("Chromecast_Tooltip_Full_Screen_Heading","Full screen");
        defaultStrings.put("Chromecast_Tooltip_Full_Screen_Text","Tap on the icon to go back to full screen");
        defaultStrings.put("Chromecast_Tooltip_Stop_Heading","Stop casting");
        defaultStrings.put("Chromecast_Tooltip_Stop_Text","Tap on the icon to stop casting your photos");

        // Editing
        defaultStrings.put("Editing_Header","Editing");
        // Editing notices for non-image items and missing downloads.
        defaultStrings.put("Editing_OnlyImages","Only images can be edited!");
        defaultStrings.put("Editing_NoInternetMessage", "The item cannot be downloaded for editing");

        // Share Dialog
        defaultStrings.put("ShareDialog_Header_AddToExisting", "Add to existing");
        // Share dialog section headers; the description header shares "Original quality" with
        // ShareDialog_HighQuality.
        defaultStrings.put("ShareDialog_Header_AddToSharedAlbum", "Add to shared album");
        defaultStrings.put("ShareDialog_Header_CreateNew", "Create new");
        defaultStrings.put("ShareDialog_Header_Description", "Original quality");
        // Two descriptions: one for sharing via the app, one that also mentions albums.
        defaultStrings.put("ShareDialog_Description_ShareViaCapture", "Photos and videos are sent in original quality when you share via Capture.");
        defaultStrings.put("ShareDialog_Description_ShareViaCaptureOrAlbum", "Photos and videos are sent in original quality when you share via Capture link or via album.");
        // Share dialog button labels.
        defaultStrings.put("ShareDialog_Button_CopyLink","Copy link");
        defaultStrings.put("ShareDialog_Button_ShareAttachment", "Share file");
        defaultStrings.put("ShareDialog_Button_ShareLink","Share as link");
        defaultStrings.put("ShareDialog_Button_ShareViaCapture","Share via Capture");
        // Album creation labels split by first versus new and shared versus private.
        defaultStrings.put("ShareDialog_CreateAlbum_CreateYourFirstShared","Create your first shared album");
        defaultStrings.put("ShareDialog_CreateAlbum_CreateNewShared","Create a new shared album");
        defaultStrings.put("ShareDialog_CreateAlbum_CreateYourFirstPrivate","Create your first private album");
        defaultStrings.put("ShareDialog_CreateAlbum_CreateNewPrivate","Create a new private album");
        // Result confirmations and the follow-up action.
        defaultStrings.put("ShareDialog_Result_AlbumCreatedPrivate","Private album created");
        defaultStrings.put("ShareDialog_Result_AlbumCreatedShared","Shared album created");
        defaultStrings.put("ShareDialog_Result_ViewAlbum","View album");
        // Target kind labels.
        defaultStrings.put("ShareDialog_Target_Shared","Shared");
        defaultStrings.put("ShareDialog_Target_Private","Private");
        // Already-included labels for all, single, and a count through %1$d: 3 gives "3 items in
        // album".
        defaultStrings.put("ShareDialog_Target_AllAlreadyIncluded", "All items already in album");
        defaultStrings.put("ShareDialog_Target_SingleAlreadyIncluded", "Already in album");
        defaultStrings.put("ShareDialog_Target_SomeAlreadyIncluded", "%1$d items in album");
        // Added results; the SomeAdded form takes the added count and then the already-present
        // count, so 5 and 2 give "5 items added, 2 items already in album".
        defaultStrings.put("ShareDialog_AddedResult_AllAdded", "%1$d items added");
        defaultStrings.put("ShareDialog_AddedResult_SingleAdded", "1 item added");
        defaultStrings.put("ShareDialog_AddedResult_SomeAdded", "%1$d items added, %2$d items already in album");
        // HEIC conversion question in singular and plural, with two answer labels.
        defaultStrings.put("ShareDialog_HeicAttachment_Header", "Do you want to share this HEIC file as JPG?");
        defaultStrings.put("ShareDialog_HeicAttachments_Header", "Do you want to share these HEIC files as JPG?");
        defaultStrings.put("ShareDialog_HeicAttachment_ShareAsHeic", "Share as HEIC");
        defaultStrings.put("ShareDialog_HeicAttachment_ConvertToJpeg","Share as JPG");
        // Link label for the explanation text below.
        defaultStrings.put("ShareDialog_LearnMore_Button","Learn more about sharing photos");
        // Two <p> paragraphs with typographic quotes; the photo limit stated in the text is fixed
        // wording, and nothing in this class enforces it.
        defaultStrings.put("ShareDialog_LearnMore_Text", "<p>Select the option “Share link” if you want to share high quality photos and videos. The person receiving the link will have to open it, and will then be able to view and download the shared photos in their original quality. Sharing an album from Capture also ensures original quality.</p><p>If you select the option “Share attachment”, the shared photos will be included in your message as attachments, but the platform you are sharing with (sms, Whatsapp, Messenger, etc) will likely reduce their quality. Sharing attachments is limited to 20 photos, due to potentially long processing times.</p>");

        // Album actions in the share dialog.
        defaultStrings.put("ShareDialog_AddToAlbum","Add to album");
        // Contains an &amp; entity that shows literally unless the view decodes HTML.
        defaultStrings.put("ShareDialog_AddToAlbumAndShare","Add to album &amp; share");
        // Quality labels for the two sharing paths.
        defaultStrings.put("ShareDialog_HighQuality", "Original quality");
        defaultStrings.put("ShareDialog_ReducedQuality", "Other apps may reduce quality");

        // Add Owner and Album Names
        defaultStrings.put("AddOwnerAndAlbumNames_YourName","Your name");
        // Name entry texts: labels, placeholders and the explanation.
        defaultStrings.put("AddOwnerAndAlbumNames_FillInYourName","Fill in your name");
        defaultStrings.put("AddOwnerAndAlbumNames_AlbumName","Album name");
        defaultStrings.put("AddOwnerAndAlbumNames_GiveYourAlbumName","Give your album a name");
        defaultStrings.put("AddOwnerAndAlbumNames_Description","Fill in your name and an album name to let your friends know who you are and what you're sharing.");
        // Error when setting the names fails, and a notice for missing names.
        defaultStrings.put("AddOwnerAndAlbumNames_Error","Failed to set your name and a new album name for your share.");
        defaultStrings.put("AddOwnerAndAlbumNames_Empty","It is not possible to share an album without album name or owner name.");

        // Instants Tutorial
        defaultStrings.put("Instants_Tutorial_Title", "Experience memories");
        // Tutorial subtitle, show action and gesture title and subtitle pairs.
        defaultStrings.put("Instants_Tutorial_Subtitle", "You can navigate through memories:");
        defaultStrings.put("Instants_Tutorial_Show", "How to use memories");
        defaultStrings.put("Instants_Tap_Right_Title", "Next");
        defaultStrings.put("Instants_Tap_Right_Subtitle", "Tap on the right side");
        defaultStrings.put("Instants_Tap_Middle_Title", "Pause");
        defaultStrings.put("Instants_Tap_Middle_Subtitle", "Tap in the middle of the screen");
        defaultStrings.put("Instants_Pinch_Title", "Pause and zoom in");
        defaultStrings.put("Instants_Pinch_Subtitle", "Move your thumb and index finger from each other");
        defaultStrings.put("Instants_Tap_Left_Title", "Back");
        defaultStrings.put("Instants_Tap_Left_Subtitle", "Tap on the left side");

        // Collections Tutorial
        defaultStrings.put("Collection_Tutorial_Title", "Introducing <b>Collections!</b>");
        // Subtitle for the collections tutorial; the title above carries <b> markup.
        defaultStrings.put("Collection_Tutorial_Subtitle", "Made just for you! We have gathered your special photos for you to relive your most memorable moments.");
        // Tutorial step title and subtitle pairs.
        defaultStrings.put("Collection_Tutorial_Highlights_Title", "Collection highlights");
        defaultStrings.put("Collection_Tutorial_Highlights_SubTitle", "Open a collection to play highlights");
        defaultStrings.put("Collection_Tutorial_Grid_Title", "Enter the full Collection");
        defaultStrings.put("Collection_Tutorial_Grid_SubTitle", "Tap the grid icon to see all the photos");
        defaultStrings.put("Collection_Tutorial_Keep_Title", "Keep your Collection");
        defaultStrings.put("Collection_Tutorial_Keep_SubTitle", "Press to select photos and save as an album");

        // Collection overflow menu
        defaultStrings.put("Collection_Overflow_Full_Collection", "See full Collection");
        // Overflow menu label for the tutorial.
        defaultStrings.put("Collection_Overflow_Tutorial", "How to use Collections");

        // Fullscreen Backend Messages
        defaultStrings.put("FullscreenBackendMessageTemplate_UserShutdownSweden_Title", "Changes to your Capture terms");
        // Wraps %s in <b>, so the inserted text appears bold in an HTML view; the caller supplies
        // the text as a string.
        defaultStrings.put("FullscreenBackendMessageTemplate_UserShutdownSweden_Message", "Capture will become a paid service on <b>%s</b>. To keep your photos and videos and continue using Capture, see our subscription plans.");
        // Action labels for the backend message.
        defaultStrings.put("FullscreenBackendMessageTemplate_UserShutdownSweden_SubscriptionPlans", "Subscription plans");
        defaultStrings.put("FullscreenBackendMessageTemplate_UserShutdownSweden_LearnMore", "More information");
        defaultStrings.put("FullscreenBackendMessageTemplate_UserShutdownSweden_NotNow", "Not now");

        // PhotoEditor SDK string table (PESDK)
        // Adjustments.strings
        defaultStrings.put("pesdk_adjustments_accessibility_blacksIntensitySliderLabel", "Blacks intensity");
        // Editor strings keyed with pesdk_ and vesdk_ prefixes, stored in the same map as the
        // app's own keys and resolved by the same getString; these keys do not end in "Phone", so
        // no device rewrite applies.
        defaultStrings.put("pesdk_adjustments_accessibility_brightnessIntensitySliderLabel", "Brightness intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_clarityIntensitySliderLabel", "Clarity intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_contrastIntensitySliderLabel", "Contrast intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_exposureIntensitySliderLabel", "Exposure intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_gammaIntensitySliderLabel", "Gamma intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_highlightsIntensitySliderLabel", "Highlights intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_saturationIntensitySliderLabel", "Saturation intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_shadowsIntensitySliderLabel", "Shadows intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_sharpnessIntensitySliderLabel", "Sharpness intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_temperatureIntensitySliderLabel", "Temperature intensity");
        defaultStrings.put("pesdk_adjustments_accessibility_whitesIntensitySliderLabel", "Whites intensity");
        // Adjust tool title; the tool buttons follow.
        defaultStrings.put("pesdk_adjustments_title_name", "Adjust");
        // shadowTool and shadowsTool, like highlightTool and highlightsTool, are distinct keys
        // with the same text, and a lookup must use the exact key.
        defaultStrings.put("pesdk_adjustments_button_shadowTool", "Shadows");
        defaultStrings.put("pesdk_adjustments_button_exposureTool", "Exposure");
        defaultStrings.put("pesdk_adjustments_button_highlightTool", "Highlights");
        defaultStrings.put("pesdk_adjustments_button_brightnessTool", "Brightness");
        defaultStrings.put("pesdk_adjustments_button_contrastTool", "Contrast");
        defaultStrings.put("pesdk_adjustments_button_saturationTool", "Saturation");
        defaultStrings.put("pesdk_adjustments_button_clarityTool", "Clarity");
        defaultStrings.put("pesdk_adjustments_button_shadowsTool", "Shadows");
        defaultStrings.put("pesdk_adjustments_button_highlightsTool", "Highlights");
        defaultStrings.put("pesdk_adjustments_button_gammaTool", "Gamma");
        defaultStrings.put("pesdk_adjustments_button_blacksTool", "Blacks");
        defaultStrings.put("pesdk_adjustments_button_whitesTool", "Whites");
        defaultStrings.put("pesdk_adjustments_button_temperatureTool", "Temperature");
        defaultStrings.put("pesdk_adjustments_button_sharpnessTool", "Sharpness");
        // Reset label for the adjust tool.
        defaultStrings.put("pesdk_adjustments_button_reset", "Reset");


        // AudioClip.strings
        defaultStrings.put("pesdk_audioClip_title_name", "Audio");
        // Audio labels; pesdk_audioClip_title_name and pesdk_audio_title_name both hold "Audio".
        defaultStrings.put("pesdk_audio_label_balancedAudio", "Balanced");
        defaultStrings.put("pesdk_audio_label_originalAudio", "Original");
        defaultStrings.put("pesdk_audio_label_overlayAudio", "Overlay");
        defaultStrings.put("pesdk_audio_title_name", "Audio");
        // vesdk_ audio keys repeat the pesdk_ labels under another naming scheme: video_level maps
        // to "Original" and equal_level to "Balanced".
        defaultStrings.put("vesdk_audio_composition_title_name", "Audio");
        defaultStrings.put("vesdk_audio_composition_video_level", "Original");
        defaultStrings.put("vesdk_audio_composition_equal_level", "Balanced");
        defaultStrings.put("vesdk_audio_composition_overlay_level", "Overlay");


        // AutoEnhancement.strings

        defaultStrings.put("pesdk_autoEnhancement_title_name", "Magic");


        // Editor.strings
        defaultStrings.put("pesdk_editor_title_name", "Editor");
        // Alert title when closing the editor
        defaultStrings.put("pesdk_editor_title_closeEditorAlert", "Close Editor?");
        // Alert text when closing the editor
        defaultStrings.put("pesdk_editor_text_closeImageEditorAlert", "Do you really want to discard the image?");
        // Video variant of the discard prompt; the image variant is the key just above.
        defaultStrings.put("pesdk_editor_text_closeVideoEditorAlert", "Do you really want to discard the video?");
        //spinner title for showing rendering progress
        defaultStrings.put("pesdk_editor_title_exportingVideoSpinner", "Exporting video");
        // Spinner titles for loading and saving an image.
        defaultStrings.put("pesdk_editor_title_loadingImageSpinner", "Loading image...");
        defaultStrings.put("pesdk_editor_title_savingImageSpinner", "Saving image");
        // Alert text if the user wants to close editor and discard data
        defaultStrings.put("pesdk_editor_text_closeEditorAlert", "Do you really want to discard the image?");
        // Yes and No texts for the close-editor alert.
        defaultStrings.put("pesdk_editor_button_closeEditorAlertConfirmation", "Yes");
        defaultStrings.put("pesdk_editor_button_closeEditorAlertCancelation", "No");
        // Alert text if the user wants to reset all changes
        defaultStrings.put("pesdk_editor_button_discardChanges", "Yes");
        // The discard-changes text and title reuse the close-editor wording under their own keys.
        defaultStrings.put("pesdk_editor_text_discardChangesAlert", "Do you really want to discard the image?");
        defaultStrings.put("pesdk_editor_title_discardChangesAlert", "Close Editor?");
        // Error alert title, text and close button.
        defaultStrings.put("pesdk_editor_title_somethingWentWrongAlert", "Something went wrong.");
        defaultStrings.put("pesdk_editor_text_somethingWentWrongAlert", "Couldn't load Photo/Video.");
        defaultStrings.put("pesdk_editor_button_somethingWentWrongCloseEditor", "Close");
        // Cancel, accept and save labels for the editor.
        defaultStrings.put("pesdk_editor_cancel", "Cancel");
        defaultStrings.put("pesdk_editor_accept", "Accept");
        defaultStrings.put("pesdk_editor_save", "Save");
        // The unknown-progress forms end in a single ellipsis character, while the known-progress
        // forms take the progress as text through %s, so "45%" gives "Exporting 45%.".
        defaultStrings.put("pesdk_editor_text_exportProgressUnknown", "Exporting…");
        defaultStrings.put("pesdk_editor_text_exportProgress", "Exporting %s.");
        // Load progress pair with the same rule as the export pair.
        defaultStrings.put("pesdk_editor_text_loadProgressUnknown", "Load Data…");
        defaultStrings.put("pesdk_editor_text_loadProgress", "Load Data %s.");

        // Common strings
        // Common.strings
        // Common button titles
        defaultStrings.put("pesdk_common_button_flipH", "Flip H");
        // Common button titles shared across editor tools.
        defaultStrings.put("pesdk_common_button_flipV", "Flip V");
        defaultStrings.put("pesdk_common_button_cancel", "Cancel");
        defaultStrings.put("pesdk_common_button_undo", "Undo");
        defaultStrings.put("pesdk_common_button_redo", "Redo");
        defaultStrings.put("pesdk_common_button_add", "Add");
        defaultStrings.put("pesdk_common_button_retry", "Retry");

        // Color titles
        defaultStrings.put("pesdk_common_title_aquamarinColor", "Aquamarin");
        // Color names; error, loading spinner and pipettable color sit among them under the same
        // title prefix.
        defaultStrings.put("pesdk_common_title_blackColor", "Black");
        defaultStrings.put("pesdk_common_title_blueColor", "Blue");
        defaultStrings.put("pesdk_common_title_error", "Error");
        defaultStrings.put("pesdk_common_title_goldColor", "Gold");
        defaultStrings.put("pesdk_common_title_grayColor", "Gray");
        defaultStrings.put("pesdk_common_title_greenColor", "Green");
        defaultStrings.put("pesdk_common_title_lightBlueColor", "Light blue");
        defaultStrings.put("pesdk_common_title_loadingSpinner", "Loading");
        defaultStrings.put("pesdk_common_title_oliveColor", "Olive");
        defaultStrings.put("pesdk_common_title_orangeColor", "Orange");
        defaultStrings.put("pesdk_common_title_orchidColor", "Orchid");
        defaultStrings.put("pesdk_common_title_pinkColor", "Pink");
        defaultStrings.put("pesdk_common_title_pipettableColor", "Pipettable color");
        defaultStrings.put("pesdk_common_title_purpleColor", "Purple");
        defaultStrings.put("pesdk_common_title_redColor", "Red");
        defaultStrings.put("pesdk_common_title_transparentColor", "Transparent");
        defaultStrings.put("pesdk_common_title_whiteColor", "White");
        defaultStrings.put("pesdk_common_title_yellowColor", "Yellow");

        // TrimClip.strings
        defaultStrings.put("vesdk_video_trim_title_name", "Trim");

        // Accessibility Labels/ Hints
        defaultStrings.put("pesdk_common_accessibility_addButtonLabel", "Add");
        // Accessibility labels and hints; several hints share "Double-tap and hold to move" under
        // distinct keys.
        defaultStrings.put("pesdk_common_accessibility_alphaAndHuePickerHint", "Double-tap and hold to move");
        defaultStrings.put("pesdk_common_accessibility_alphaPickerLabel", "Alpha Picker");
        defaultStrings.put("pesdk_common_accessibility_applyChangesButtonLabel", "Apply changes");
        defaultStrings.put("pesdk_common_accessibility_bringToFrontButtonLabel", "Bring to front");
        defaultStrings.put("pesdk_common_accessibility_deleteButtonLabel", "Delete");
        defaultStrings.put("pesdk_common_accessibility_discardChangesButtonLabel", "Discard changes");
        defaultStrings.put("pesdk_common_accessibility_flipButtonLabel", "Flip");
        defaultStrings.put("pesdk_common_accessibility_huePickerLabel", "Hue Picker");
        defaultStrings.put("pesdk_common_accessibility_invertButtonLabel", "Invert");
        defaultStrings.put("pesdk_common_accessibility_pauseButtonLabel", "Pause");
        defaultStrings.put("pesdk_common_accessibility_playButtonLabel", "Play");
        defaultStrings.put("pesdk_common_accessibility_redoButtonLabel", "Redo");
        defaultStrings.put("pesdk_common_accessibility_saturationBrightnessPickerHint", "Double-tap and hold to move");
        defaultStrings.put("pesdk_common_accessibility_saturationBrightnessPickerLabel", "Saturation and Brightness Picker");
        defaultStrings.put("pesdk_common_accessibility_soundOffButtonLabel", "Sound off");
        defaultStrings.put("pesdk_common_accessibility_soundOnButtonLabel", "Sound on");
        defaultStrings.put("pesdk_common_accessibility_undoButtonLabel", "Undo");

        //Titles
        defaultStrings.put("pesdk_common_title_colorPicker", "Color Picker");

        // Camera.strings
        // Accessebility
        defaultStrings.put("pesdk_camera_accessibility_cameraChooserButtonHint", "Switch between the front and backfacing camera");
        // Camera accessibility texts; the recording mode labels below are stored in upper case,
        // and nothing here changes their case.
        defaultStrings.put("pesdk_camera_accessibility_cameraChooserButtonLabel", "Camera chooser");
        defaultStrings.put("pesdk_camera_accessibility_cameraRollButtonLabel", "Photo Viewer");
        defaultStrings.put("pesdk_camera_accessibility_cancelButtonLabel", "Cancel");
        defaultStrings.put("pesdk_camera_accessibility_filterButtonHint", "Show or hide the list of filters");
        defaultStrings.put("pesdk_camera_accessibility_filterButtonLabel", "Filter");
        defaultStrings.put("pesdk_camera_accessibility_filterIntensitySliderLabel", "Filter Intensity");
        defaultStrings.put("pesdk_camera_accessibility_flashModeAutomaticButtonLabel", "Flash, automatic");
        defaultStrings.put("pesdk_camera_accessibility_flashModeButtonHint", "Switch between flash modes");
        defaultStrings.put("pesdk_camera_accessibility_flashModeOffButtonLabel", "Flash, off");
        defaultStrings.put("pesdk_camera_accessibility_flashModeOnButtonLabel", "Flash, on");
        defaultStrings.put("pesdk_camera_accessibility_recordVideoButtonLabel", "Record video");
        defaultStrings.put("pesdk_camera_accessibility_recordVideoStopButtonLabel", "Stop recording video");
        defaultStrings.put("pesdk_camera_accessibility_takePictureButtonLabel", "Take picture");
        defaultStrings.put("pesdk_camera_accessibility_viewfinderLabel", "Viewfinder");
        // Mode label stored in upper case as shown.
        defaultStrings.put("pesdk_camera_button_photoRecordingMode", "PHOTO");
        defaultStrings.put("pesdk_camera_button_settings", "Settings");
        defaultStrings.put("pesdk_camera_button_videoRecordingMode", "VIDEO");
        // Camera permission alert text and title.
        defaultStrings.put("pesdk_camera_text_noPermissionsAlert", "Permissions to use Camera are required, please change privacy settings.");
        defaultStrings.put("pesdk_camera_title_noPermissionsAlert", "No permissions");

        // VideoComposition.strings
        defaultStrings.put("pesdk_composition_button_compositionTooShortConfirmation", "OK");
        // Composition hint and alert texts.
        defaultStrings.put("pesdk_composition_label_tapToEditHoldToReorder", "Tap tile to edit. Hold to reorder.");
        // Two literals joined at compile time into one value; its %@ is not a java.util.Formatter
        // conversion, so formatString on this key throws UnknownFormatConversionException.
        defaultStrings.put("pesdk_composition_text_compositionTooShortAlert", "Please trim it to at least %@, or " +
                "add additional video clips.");
        // Title and name labels for the composition tool.
        defaultStrings.put("pesdk_composition_title_compositionTooShortAlert", "Video is too short");
        defaultStrings.put("pesdk_composition_title_name", "Video");

        // Trim clip title inside the composition tool.
        defaultStrings.put("pesdk_composition_title_trimClip", "Trim Clip");

        // Brush.strings
        // Accessibility
        defaultStrings.put("pesdk_brush_accessibility_brushHardnessSliderLabel", "Brush hardness");
        // Brush accessibility labels; the toolbar buttons below repeat some of them as shorter
        // texts.
        defaultStrings.put("pesdk_brush_accessibility_brushSizeSliderLabel", "Brush size");
        defaultStrings.put("pesdk_brush_accessibility_canvasViewHint", "Double-tap and hold to draw");
        defaultStrings.put("pesdk_brush_accessibility_canvasViewLabel", "Canvas");
        defaultStrings.put("pesdk_brush_accessibility_colorButtonLabel", "Color");
        defaultStrings.put("pesdk_brush_accessibility_hardnessButtonLabel", "Hardness");
        defaultStrings.put("pesdk_brush_accessibility_sizeButtonLabel", "Size");
        // Toolbar Categories
        defaultStrings.put("pesdk_brush_button_color", "Color");
        // Brush toolbar labels.
        defaultStrings.put("pesdk_brush_button_size", "Size");
        defaultStrings.put("pesdk_brush_button_hardness", "Hardness");
        defaultStrings.put("pesdk_brush_button_bringToFront", "To Front");
        defaultStrings.put("pesdk_brush_button_delete", "Delete");
        // Title
        defaultStrings.put("pesdk_brush_title_name", "Brush");
        // Brush color title.
        defaultStrings.put("pesdk_brush_title_brushColor", "Brush Color");

        // EditorViewController.strings
        // Accessaibility Labels
        defaultStrings.put("pesdk_editor_accessibility_discardPhotoButtonLabel", "Discard photo");
        // Editor accessibility labels and loading spinners for assets and videos.
        defaultStrings.put("pesdk_editor_accessibility_photoLabel", "Photo");
        defaultStrings.put("pesdk_editor_accessibility_savePhotoButtonLabel", "Save photo");
        defaultStrings.put("pesdk_editor_title_loadingAssetSpinner", "Loading");
        defaultStrings.put("pesdk_editor_title_loadingVideoSpinner", "Loading video");

        // Filter.strings
        // Accessibility Labels
        defaultStrings.put("pesdk_filter_accessibility_filterIntensitySliderLabel", "Filter intensity");
        // None entry in filter list
        defaultStrings.put("pesdk_filter_asset_none", "None");
        // Categories
        defaultStrings.put("pesdk_filter_asset_duotoneFilterCategory", "Duotone");
        // "&amp;" stays as literal text here and is only shown as "&" if the displaying component
        // decodes entities.
        defaultStrings.put("pesdk_filter_asset_bwFilterCategory", "B &amp; W");
        // Filter category names; the keys end in FilterCategory while the values are the shown
        // names.
        defaultStrings.put("pesdk_filter_asset_vintageFilterCategory", "Vintage");
        defaultStrings.put("pesdk_filter_asset_smoothFilterCategory", "Smooth");
        defaultStrings.put("pesdk_filter_asset_coldFilterCategory", "Cold");
        defaultStrings.put("pesdk_filter_asset_warmFilterCategory", "Warm");
        defaultStrings.put("pesdk_filter_asset_legacyFilterCategory", "Legacy");
        // Duotone filter
        defaultStrings.put("pesdk_filter_asset_duotoneDesert", "Desert");
        // Duotone filter names; each key suffix happens to match its shown name except DeepBlue,
        // which gets a space.
        defaultStrings.put("pesdk_filter_asset_duotonePeach", "Peach");
        defaultStrings.put("pesdk_filter_asset_duotoneClash", "Clash");
        defaultStrings.put("pesdk_filter_asset_duotonePlum", "Plum");
        defaultStrings.put("pesdk_filter_asset_duotoneBreezy", "Breezy");
        defaultStrings.put("pesdk_filter_asset_duotoneDeepBlue", "Deep Blue");
        defaultStrings.put("pesdk_filter_asset_duotoneFrog", "Frog");
        defaultStrings.put("pesdk_filter_asset_duotoneSunset", "Sunset");
        // B&W Filter
        defaultStrings.put("pesdk_filter_asset_ad1920", "1920 A.D.");
        // Display names differ from the key suffixes here, for example key suffix bw shows
        // "Greyed"; code refers to the key, users see only the value.
        defaultStrings.put("pesdk_filter_asset_bw", "Greyed");
        defaultStrings.put("pesdk_filter_asset_x400", "Dusty");
        defaultStrings.put("pesdk_filter_asset_litho", "Litho");
        defaultStrings.put("pesdk_filter_asset_plate", "Wheathered");
        defaultStrings.put("pesdk_filter_asset_sepiaHigh", "Sepia");
        defaultStrings.put("pesdk_filter_asset_sin", "Hard Stuff");
        // Cold filter
        defaultStrings.put("pesdk_filter_asset_blues", "Polaroid");
        // Cold filter names, again unrelated to their key suffixes.
        defaultStrings.put("pesdk_filter_asset_front", "Sunny 70s");
        defaultStrings.put("pesdk_filter_asset_texas", "Oldtimer");
        defaultStrings.put("pesdk_filter_asset_celsius", "Inferno");
        defaultStrings.put("pesdk_filter_asset_cool", "Snappy");
        defaultStrings.put("pesdk_filter_asset_chest", "Chestnut");
        defaultStrings.put("pesdk_filter_asset_winter", "Softy");
        // Warm filter
        defaultStrings.put("pesdk_filter_asset_dynamic", "Pebble");
        // Warm filter names; the key suffix fall shows "Moss".
        defaultStrings.put("pesdk_filter_asset_fall", "Moss");
        defaultStrings.put("pesdk_filter_asset_lenin", "Lemon");
        defaultStrings.put("pesdk_filter_asset_669", "Green Gap");
        defaultStrings.put("pesdk_filter_asset_elder", "Colla");
        defaultStrings.put("pesdk_filter_asset_orchid", "Solanus");
        // Smooth filter
        defaultStrings.put("pesdk_filter_asset_bleached", "Kalmen");
        // Smooth filter names with the same key-versus-display split.
        defaultStrings.put("pesdk_filter_asset_bBlue", "Joran");
        defaultStrings.put("pesdk_filter_asset_breeze", "Levante");
        defaultStrings.put("pesdk_filter_asset_blueShade", "Zephyr");
        defaultStrings.put("pesdk_filter_asset_sunset", "Golden");
        defaultStrings.put("pesdk_filter_asset_80s", "Low Fire");
        defaultStrings.put("pesdk_filter_asset_evening", "Sunrise");
        defaultStrings.put("pesdk_filter_asset_k2", "Flat Black");
        defaultStrings.put("pesdk_filter_asset_noGreen", "Pumpkin");
        // Vintage filter
        defaultStrings.put("pesdk_filter_asset_ancient", "Ancient");
        // Vintage filter names; most match their key suffix apart from capitalization, while sx
        // shows "Pola SX" and carb shows "High Carb".
        defaultStrings.put("pesdk_filter_asset_candy", "Candy");
        defaultStrings.put("pesdk_filter_asset_classic", "Classic");
        defaultStrings.put("pesdk_filter_asset_colorful", "Colorful");
        defaultStrings.put("pesdk_filter_asset_creamy", "Creamy");
        defaultStrings.put("pesdk_filter_asset_fixie", "Fixie");
        defaultStrings.put("pesdk_filter_asset_food", "Food");
        defaultStrings.put("pesdk_filter_asset_fridge", "Fridge");
        defaultStrings.put("pesdk_filter_asset_glam", "Glam");
        defaultStrings.put("pesdk_filter_asset_goblin", "Goblin");
        defaultStrings.put("pesdk_filter_asset_hicon", "Hicon");
        defaultStrings.put("pesdk_filter_asset_carb", "High Carb");
        defaultStrings.put("pesdk_filter_asset_k1", "K1");
        defaultStrings.put("pesdk_filter_asset_k6", "K6");
        defaultStrings.put("pesdk_filter_asset_keen", "Keen");
        defaultStrings.put("pesdk_filter_asset_lomo", "Lomo");
        defaultStrings.put("pesdk_filter_asset_lomo100", "Lomo 100");
        defaultStrings.put("pesdk_filter_asset_lucid", "Lucid");
        defaultStrings.put("pesdk_filter_asset_mellow", "Mellow");
        defaultStrings.put("pesdk_filter_asset_neat", "Neat");
        defaultStrings.put("pesdk_filter_asset_pale", "Pale");
        defaultStrings.put("pesdk_filter_asset_pitched", "Pitched");
        defaultStrings.put("pesdk_filter_asset_sx", "Pola SX");
        defaultStrings.put("pesdk_filter_asset_pro400", "Pro 400");
        defaultStrings.put("pesdk_filter_asset_quozi", "Quozi");
        defaultStrings.put("pesdk_filter_asset_settled", "Settled");
        defaultStrings.put("pesdk_filter_asset_70s", "Seventies");
        defaultStrings.put("pesdk_filter_asset_soft", "Soft");
        defaultStrings.put("pesdk_filter_asset_steel", "Steel");
        defaultStrings.put("pesdk_filter_asset_summer", "Summer");
        defaultStrings.put("pesdk_filter_asset_tender", "Tender");
        defaultStrings.put("pesdk_filter_asset_twilight", "Twilight");
        // Title
        defaultStrings.put("pesdk_filter_button_none", "None");
        // Filter title; the "None" button text repeats pesdk_filter_asset_none under another key.
        defaultStrings.put("pesdk_filter_title_name", "Filter");

        // Focus.strings
        // Accessibility Labels
        defaultStrings.put("pesdk_focus_accessibility_blurIntensitySliderLabel", "Blur intensity");
        // Focus accessibility labels for the focus kinds and their areas.
        defaultStrings.put("pesdk_focus_accessibility_decreaseFocusWidthAction", "Decrease focus width");
        defaultStrings.put("pesdk_focus_accessibility_disabledFocusLabel", "No Focus");
        defaultStrings.put("pesdk_focus_accessibility_focusAreaHint", "Double-tap and hold to move focus area");
        defaultStrings.put("pesdk_focus_accessibility_gaussianFocusLabel", "Gaussian focus");
        defaultStrings.put("pesdk_focus_accessibility_increaseFocusWidthAction", "Increase focus width");
        defaultStrings.put("pesdk_focus_accessibility_linearFocusAreaLabel", "Linear focus area");
        defaultStrings.put("pesdk_focus_accessibility_linearFocusLabel", "Linear focus");
        defaultStrings.put("pesdk_focus_accessibility_mirroredFocusAreaLabel", "Mirrored focus area");
        defaultStrings.put("pesdk_focus_accessibility_mirroredFocusLabel", "Mirrored focus");
        defaultStrings.put("pesdk_focus_accessibility_radialFocusAreaLabel", "Radial focus area");
        defaultStrings.put("pesdk_focus_accessibility_radialFocusLabel", "Radial focus");
        defaultStrings.put("pesdk_focus_accessibility_rotateLeftAction", "Rotate left");
        defaultStrings.put("pesdk_focus_accessibility_rotateRightAction", "Rotate right");
        // Labels/ Buttons
        defaultStrings.put("pesdk_focus_title_name", "Focus");
        // The disabled focus has the same "None" text as title and button.
        defaultStrings.put("pesdk_focus_title_disabled", "None");
        defaultStrings.put("pesdk_focus_button_disabled", "None");
        defaultStrings.put("pesdk_focus_button_radial", "Radial");
        defaultStrings.put("pesdk_focus_button_linear", "Linear");
        defaultStrings.put("pesdk_focus_button_mirrored", "Mirrored");
        defaultStrings.put("pesdk_focus_button_gaussian", "Gaussian");

        // Frame.strings
        defaultStrings.put("pesdk_frame_accessibility_blackPassepartoutFrameLabel", "Black passepartout frame");
        // Frame accessibility labels, titles and buttons; pesdk_frame_button_none holds the same
        // "No Frame" as the accessibility label.
        defaultStrings.put("pesdk_frame_accessibility_diaFrameLabel", "Dia frame");
        defaultStrings.put("pesdk_frame_accessibility_noFrameButtonLabel", "No Frame");
        defaultStrings.put("pesdk_frame_accessibility_opacityButtonLabel", "Change opacity");
        defaultStrings.put("pesdk_frame_accessibility_replaceButtonLabel", "Replace Frame");
        defaultStrings.put("pesdk_frame_accessibility_whiteArtDecorFrameLabel", "White art decor frame");
        defaultStrings.put("pesdk_frame_accessibility_widthButtonLabel", "Change width");
        defaultStrings.put("pesdk_frame_accessibility_woodPassepartoutFrameLabel", "Wood passepartout frame");
        defaultStrings.put("pesdk_frame_title_name", "Frame");
        defaultStrings.put("pesdk_frame_title_options", "Frame Options");
        defaultStrings.put("pesdk_frame_button_bringToFront", "To front");
        defaultStrings.put("pesdk_frame_button_width", "Width");
        defaultStrings.put("pesdk_frame_button_replace", "Replace");
        defaultStrings.put("pesdk_frame_button_opacity", "Opacity");
        // Download error for frames.
        defaultStrings.put("pesdk_frame_text_frameDownloadError", "Unable to download frame.");
        defaultStrings.put("pesdk_frame_button_none", "No Frame");

        // Overlay -strings
        defaultStrings.put("pesdk_overlay_accessibility_overlayIntensitySliderLabel", "Overlay intensity");
        // Overlay title; the entries and blend modes follow.
        defaultStrings.put("pesdk_overlay_title_name", "Overlay");
        // Entries in list of overlays
        defaultStrings.put("pesdk_overlay_button_none", "None");
        // Overlay Blend Mode Names
        defaultStrings.put("pesdk_overlay_button_blendModeNormal", "Normal");
        // Blend mode names.
        defaultStrings.put("pesdk_overlay_button_blendModeDarken", "Darken");
        defaultStrings.put("pesdk_overlay_button_blendModeScreen", "Screen");
        defaultStrings.put("pesdk_overlay_button_blendModeOverlay", "Overlay");
        defaultStrings.put("pesdk_overlay_button_blendModeLighten", "Lighten");
        defaultStrings.put("pesdk_overlay_button_blendModeMultiply", "Multiply");
        defaultStrings.put("pesdk_overlay_button_blendModeColorBurn", "Color Burn");
        defaultStrings.put("pesdk_overlay_button_blendModeSoftLight", "Soft Light");
        defaultStrings.put("pesdk_overlay_button_blendModeHardLight", "Hard Light");
        // Overlay Asset Names
        defaultStrings.put("pesdk_overlay_asset_none", "None");
        // Overlay asset names; lightleak and lightleak1 show the same "Lightleak" under two keys.
        defaultStrings.put("pesdk_overlay_asset_golden", "Golden");
        defaultStrings.put("pesdk_overlay_asset_lightleak", "Lightleak");
        defaultStrings.put("pesdk_overlay_asset_lightleak1", "Lightleak");
        defaultStrings.put("pesdk_overlay_asset_mosaic", "Mosaic");
        defaultStrings.put("pesdk_overlay_asset_paper", "Paper");
        defaultStrings.put("pesdk_overlay_asset_rain", "Rain");
        defaultStrings.put("pesdk_overlay_asset_vintage", "Vintage");


        // Smart Sticker Stuff
        defaultStrings.put("pesdk_smart_sticker_date", "Date");


        // Sticker Strings
        // Accessibility
        defaultStrings.put("pesdk_sticker_accessibility_brightnessButtonLabel", "Brightness");
        // Sticker accessibility labels; several are the same words as the sticker buttons below.
        defaultStrings.put("pesdk_sticker_accessibility_brightnessIntensitySliderLabel", "Brightness intensity");
        defaultStrings.put("pesdk_sticker_accessibility_colorButtonLabel", "Color");
        defaultStrings.put("pesdk_sticker_accessibility_contrastButtonLabel", "Contrast");
        defaultStrings.put("pesdk_sticker_accessibility_contrastIntensitySliderLabel", "Contrast intensity");
        defaultStrings.put("pesdk_sticker_accessibility_opacityButtonLabel", "Change opacity");
        defaultStrings.put("pesdk_sticker_accessibility_opacityIntensitySliderLabel", "Opacity");
        defaultStrings.put("pesdk_sticker_accessibility_replaceButtonLabel", "Replace Sticker");
        defaultStrings.put("pesdk_sticker_accessibility_rotateLeftAction", "Rotate left");
        defaultStrings.put("pesdk_sticker_accessibility_rotateRightAction", "Rotate right");
        defaultStrings.put("pesdk_sticker_accessibility_saturationButtonLabel", "Saturation");
        defaultStrings.put("pesdk_sticker_accessibility_saturationIntensitySliderLabel", "Saturation intensity");
        defaultStrings.put("pesdk_sticker_accessibility_spriteViewHint", "Double-tap to select");
        defaultStrings.put("pesdk_sticker_accessibility_stickerSelectionHint", "Double-tap and hold to move");
        defaultStrings.put("pesdk_sticker_accessibility_stickerSelectionLabel", "Selected sticker");
        defaultStrings.put("pesdk_sticker_accessibility_straightenButtonLabel", "Straighten");
        // Asset Name
        defaultStrings.put("pesdk_sticker_asset_black", "Black");
        // Sticker asset names.
        defaultStrings.put("pesdk_sticker_asset_blue", "Blue");
        defaultStrings.put("pesdk_sticker_asset_camera", "Camera");
        defaultStrings.put("pesdk_sticker_asset_emoticonsStickerCategory", "Sticker");
        defaultStrings.put("pesdk_sticker_asset_sun", "Sun");
        // Title
        defaultStrings.put("pesdk_sticker_title_name", "Sticker");
        // Sticker titles.
        defaultStrings.put("pesdk_sticker_title_color", "Sticker Color");
        defaultStrings.put("pesdk_sticker_title_options", "Sticker Options");
        // Button
        defaultStrings.put("pesdk_sticker_button_add", "Add");
        // Sticker buttons.
        defaultStrings.put("pesdk_sticker_button_color", "Color");
        defaultStrings.put("pesdk_sticker_button_delete", "Delete");
        defaultStrings.put("pesdk_sticker_button_bringToFront", "To Front");
        defaultStrings.put("pesdk_sticker_button_straighten", "Straighten");
        defaultStrings.put("pesdk_sticker_button_replace", "Replace");
        defaultStrings.put("pesdk_sticker_button_opacity", "Opacity");
        defaultStrings.put("pesdk_sticker_button_contrast", "Contrast");
        defaultStrings.put("pesdk_sticker_button_saturation", "Saturation");
        defaultStrings.put("pesdk_sticker_button_brightness", "Brightness");
        // The custom category key shows the text "Uploads".
        defaultStrings.put("pesdk_sticker_category_name_custom", "Uploads");


        // Text Strings
        // Accessibiliyt
        defaultStrings.put("pesdk_text_accessibility_alignmentButtonLabel", "Alignment");
        // Text tool accessibility labels.
        defaultStrings.put("pesdk_text_accessibility_backgroundColorButtonLabel", "Background Color");
        defaultStrings.put("pesdk_text_accessibility_colorButtonLabel", "Color");
        defaultStrings.put("pesdk_text_accessibility_decreaseBoundingBoxAction", "Decrease bounding box");
        defaultStrings.put("pesdk_text_accessibility_fontButtonLabel", "Font");
        defaultStrings.put("pesdk_text_accessibility_fontPreviewToggleHint", "Double-tap to show or hide font preview");
        defaultStrings.put("pesdk_text_accessibility_fontPreviewToggleLabel", "Font preview toggle");
        defaultStrings.put("pesdk_text_accessibility_increaseBoundingBoxAction", "Increase bounding box");
        defaultStrings.put("pesdk_text_accessibility_rotateLeftAction", "Rotate left");
        defaultStrings.put("pesdk_text_accessibility_rotateRightAction", "Rotate right");
        defaultStrings.put("pesdk_text_accessibility_spriteViewHint", "Double-tap to select");
        defaultStrings.put("pesdk_text_accessibility_straightenButtonLabel", "Straighten");
        defaultStrings.put("pesdk_text_accessibility_textSelectionHint", "Double-tap and hold to move");
        defaultStrings.put("pesdk_text_accessibility_textSelectionLabel", "Selected text");
        // Title
        defaultStrings.put("pesdk_text_title_name", "Text");
        // Text tool titles; title_addText and title_input both hold "Add Text".
        defaultStrings.put("pesdk_text_title_addText", "Add Text");
        defaultStrings.put("pesdk_text_title_backgroundColor", "Background Color");
        defaultStrings.put("pesdk_text_title_options", "Text Options");
        defaultStrings.put("pesdk_text_title_input", "Add Text");
        defaultStrings.put("pesdk_text_title_textColor", "Text Color");
        defaultStrings.put("pesdk_text_title_font", "Font");
        // Button
        defaultStrings.put("pesdk_text_button_add", "Add");
        // Text tool buttons; pesdk_text_button_backgroundColor is the abbreviated "BG Color" while
        // the title key holds "Background Color".
        defaultStrings.put("pesdk_text_button_edit", "Edit");
        defaultStrings.put("pesdk_text_button_straighten", "Straighten");
        defaultStrings.put("pesdk_text_button_font", "Font");
        defaultStrings.put("pesdk_text_button_color", "Color");
        defaultStrings.put("pesdk_text_button_backgroundColor", "BG Color");
        defaultStrings.put("pesdk_text_button_alignment", "Alignment");
        defaultStrings.put("pesdk_text_button_bringToFront", "To Front");
        defaultStrings.put("pesdk_text_button_delete", "Delete");
        // Placeholder inside the text field.
        defaultStrings.put("pesdk_text_text_editTextPlaceholder", "Your text");
        // Two fixed letters used as a font preview sample.
        defaultStrings.put("pesdk_text_button_fontPreview", "Ag");

        // TextDesign
        // Accessibility
        defaultStrings.put("pesdk_textDesign_accessibility_spriteViewHint", "Double-tap to select");
        // Text design accessibility labels.
        defaultStrings.put("pesdk_textDesign_accessibility_textDesignDescriptionLabel", "Text Design Layout");
        defaultStrings.put("pesdk_textDesign_accessibility_textDesignSelectionLabel", "Selected text design");
        // Title
        defaultStrings.put("pesdk_textDesign_title_name", "Text Design");
        // Text design titles; input and addTextDesign both hold "Add Text".
        defaultStrings.put("pesdk_textDesign_title_options", "Text Design Options");
        defaultStrings.put("pesdk_textDesign_title_input", "Add Text");
        defaultStrings.put("pesdk_textDesign_title_addTextDesign", "Add Text");
        // Button
        defaultStrings.put("pesdk_textDesign_button_bringToFront", "To Front");
        // Text design buttons and placeholder.
        defaultStrings.put("pesdk_textDesign_button_add", "Add");
        defaultStrings.put("pesdk_textDesign_button_delete", "Delete");
        defaultStrings.put("pesdk_textDesign_button_invert", "Invert");
        defaultStrings.put("pesdk_textDesign_text_editTextPlaceholder", "Your text");
        // Asset Name
        defaultStrings.put("pesdk_textDesign_asset_none", "None");
        // Text design asset names.
        defaultStrings.put("pesdk_textDesign_asset_blocks", "Blocks");
        defaultStrings.put("pesdk_textDesign_asset_rotated", "Rotated");
        defaultStrings.put("pesdk_textDesign_asset_blocksLight", "Blocks Light");
        defaultStrings.put("pesdk_textDesign_asset_equalWidth", "Equal Width");
        defaultStrings.put("pesdk_textDesign_asset_masked", "Masked");
        defaultStrings.put("pesdk_textDesign_asset_celebrate", "Celebrate");
        defaultStrings.put("pesdk_textDesign_asset_sunshine", "Sunshine");
        defaultStrings.put("pesdk_textDesign_asset_maskedBadge", "Masked Badge");
        defaultStrings.put("pesdk_textDesign_asset_blocksCondensed", "Blocks Condensed");
        defaultStrings.put("pesdk_textDesign_asset_celebrateSimple", "Celebrate Simple");
        defaultStrings.put("pesdk_textDesign_asset_equalWidthFat", "Equal Width Fat");
        defaultStrings.put("pesdk_textDesign_asset_watercolor", "Watercolor");
        defaultStrings.put("pesdk_textDesign_asset_particles", "Particles");
        defaultStrings.put("pesdk_textDesign_asset_maskedSpeechBubble", "Masked Speech Bubble");
        defaultStrings.put("pesdk_textDesign_asset_maskedSpeechBubbleComic", "Masked Speech Bubble Comic");
        defaultStrings.put("pesdk_textDesign_asset_multiline", "Multiline");

        // Transform -strings
        // Accessibility
        defaultStrings.put("pesdk_transform_accessibility_cropSelectionViewLabel", "Crop selection area");
        // Crop and transform accessibility labels and hints.
        defaultStrings.put("pesdk_transform_accessibility_croppingAreaHint", "Double-tap and hold to adjust cropping area");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleBottomLabel", "Bottom cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleBottomLeftLabel", "Bottom Left cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleBottomRightLabel", "Bottom Right cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleLeftLabel", "Left cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleRightLabel", "Right cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleTopLabel", "Top cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleTopLeftLabel", "Top Left cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_croppingHandleTopRightLabel", "Top Right cropping handle");
        defaultStrings.put("pesdk_transform_accessibility_flipButtonHint", "Double-tap to flip the image");
        defaultStrings.put("pesdk_transform_accessibility_flipButtonLabel", "Flip");
        defaultStrings.put("pesdk_transform_accessibility_rotateAspectRatioHint", "Double-tap to rotate aspect ratio");
        defaultStrings.put("pesdk_transform_accessibility_rotateButtonHint", "Double-tap to rotate the image");
        defaultStrings.put("pesdk_transform_accessibility_rotateButtonLabel", "Rotate");
        defaultStrings.put("pesdk_transform_accessibility_scalePickerLabel", "Crop and tilt");
        // Asset/ Button
        defaultStrings.put("pesdk_transform_asset_freeCrop", "Custom");
        // Transform assets and buttons; the asset and button for free crop both show "Custom".
        defaultStrings.put("pesdk_transform_asset_square", "Square");
        defaultStrings.put("pesdk_transform_button_freeCrop", "Custom");
        defaultStrings.put("pesdk_transform_button_reset", "Reset");
        defaultStrings.put("pesdk_transform_button_resetCrop", "Reset");
        defaultStrings.put("pesdk_transform_button_squareCrop", "Square");
        defaultStrings.put("pesdk_transform_button_circleCropMask", "Circle");
        // Title
        defaultStrings.put("pesdk_transform_title_name", "Transform");

        // Trim.strings
        defaultStrings.put("pesdk_trim_button_videoTooShortConfirmation", "OK");
        // Trim labels and alerts.
        defaultStrings.put("pesdk_trim_label_equalDurationLimitsReached", "Fixed length");
        defaultStrings.put("pesdk_trim_label_maximumDurationLimitReached", "Max length");
        defaultStrings.put("pesdk_trim_label_minimumDurationLimitNotReachableVideoTooShort", "Too short");
        defaultStrings.put("pesdk_trim_label_minimumDurationLimitReached", "Min length");
        // %@ is not a java.util.Formatter conversion, so this text works through getString only;
        // formatString on it throws UnknownFormatConversionException.
        defaultStrings.put("pesdk_trim_text_videoTooShortAlert", "Please use a different video which is at least %@.");
        defaultStrings.put("pesdk_trim_title_name", "Trim");
        defaultStrings.put("pesdk_trim_title_videoTooShortAlert", "Video is too short");

        // Title for adding a video clip.
        defaultStrings.put("pesdk_videoClip_title_name", "Add Video");

        // VideoStrings.strings
        defaultStrings.put("vesdk_video_composition_title_name", "Video");

        // Video Library
        defaultStrings.put("vesdk_video_library_button_add", "Add");
        defaultStrings.put("vesdk_video_library_title_name", "Add video");


        // Coffer
        defaultStrings.put("Coffer_Move_Header", "Select photos to copy");
        // Copy-to-linked-app flow: header, body and selection help with \n line breaks.
        defaultStrings.put("Coffer_Move_Body", "Orden is ideal for important information. It encrypts all data and enables authenticated sharing with BankID.");
        defaultStrings.put("Coffer_Move_LearnMoreBody", "Marked items will be copied to Orden.\nTap on the ones you want to keep.\nLong press for a preview.");
        // Button and action labels for the copy.
        defaultStrings.put("Coffer_Move_MoveButton", "Copy to Orden app");
        defaultStrings.put("Coffer_Move_MoveAction", "Copy");
        // Confirmation title and message.
        defaultStrings.put("Coffer_Move_ConfirmTitle", "Copy photos to Orden");
        defaultStrings.put("Coffer_Move_ConfirmMessage", "Selected photos will be copied to Orden app, and will appear in your inbox. Are you sure?");
        // Progress and result texts; the result comes in one-photo, single-item and count forms.
        defaultStrings.put("Coffer_Move_Moving", "Copying photos to Orden");
        defaultStrings.put("Coffer_Move_Moved", "Photo copied to Orden");
        defaultStrings.put("Coffer_Move_OneItemMoved", "1 photo copied to Orden");
        // %s takes the count, and %s accepts an Integer as well as a String, so
        // formatString("Coffer_Move_NItemsMoved", 5) gives "5 photos copied to Orden".
        defaultStrings.put("Coffer_Move_NItemsMoved", "%s photos copied to Orden");
        // Failure text for the copy.
        defaultStrings.put("Coffer_Move_MoveFailed", "Failed to copy to Orden");
        // Follow-up prompt and explanation for deleting the copied photos.
        defaultStrings.put("Coffer_Move_DeleteHeader", "Clean up your Capture photos?");
        defaultStrings.put("Coffer_Move_DeleteBody", "The photos you copied to Orden should be deleted from your device and Capture in case your device is lost or stolen.");

    }

    /**
     * Upper-cases only the first character and leaves the rest as is, e.g. "iPad" becomes "IPad"
     * and "tablet" becomes "Tablet". Null and "" are returned unchanged instead of throwing.
     * toUpperCase uses Locale.ROOT, so the result of the first character does not depend on the
     * JVM's locale.
     */
    public static String capitalize(String str) {
        // Works on the first UTF-16 char only: a string starting with a character outside the
        // Basic Multilingual Plane keeps it unchanged, because upper-casing a lone surrogate has
        // no effect.
        return (str == null || str.isEmpty()) ? str : str.substring(0, 1).toUpperCase(Locale.ROOT) + str.substring(1);
    }

    /**
     * Resolves a key in three steps: the Phone rewrite, then the delegate's translation, then the
     * built-in map. Any non-null delegate result wins; if neither source knows the key, the result
     * is null. A null key throws NullPointerException at endsWith. For example,
     * "Sync_AlreadyLocalPhone" on a device with category other than "Phone" and platform "iOS"
     * becomes "Sync_AlreadyLocalIPad" before the delegate is asked.
     */
    public static String getString(String key) {
        // On devices other than phones, keys ending in "Phone" are redirected to the Tablet or IPad variant
        if (key.endsWith("Phone") && !"Phone".equals(delegate.getDeviceCategory())) {
            // String.replace swaps every occurrence of "Phone", not only the suffix, and the
            // replacement word comes from the built-in map rather than the delegate, so
            // translations of Generic_IPad or Generic_Tablet never change which key is used. The
            // platform check is case-sensitive: only exactly "iOS" selects "IPad", anything else
            // selects "Tablet". "Welcome_FreeUpSpace_Phone" thus becomes
            // "Welcome_FreeUpSpace_Tablet".
            key = key.replace("Phone", capitalize("iOS".equals(delegate.getPlatform()) ? (String) defaultStrings.get("Generic_IPad") : (String) defaultStrings.get("Generic_Tablet")));
        }
        // The delegate is asked with the possibly rewritten key, so a translation must provide the
        // Tablet or IPad key itself; on those devices the original Phone key is never looked up,
        // and there is no fallback to it.
        String s = delegate.getString(key);
        if (s != null) return s;
        // Fallback to the English default; for a key absent from both sources this returns null,
        // and the cast lets null through.
        return (String) defaultStrings.get(key);
    }

    /**
     * Resolves the key through getString and formats it with java.util.Formatter under a Locale
     * built from the delegate's language and region, such as "nb" and "NO". The locale governs
     * locale-sensitive conversions, like the decimal separator of %f and the digits used by %d. A
     * key that resolves to null makes String.format throw NullPointerException, and a specifier
     * that does not match its argument throws an IllegalFormatException subclass.
     */
    public static String formatString(String key, Object... args) {
        // A new Locale is built on every call, so a change in the delegate's language applies to
        // the next call with nothing to reset; a null language or region makes the Locale
        // constructor throw NullPointerException.
        return String.format(new Locale(delegate.getLocaleLanguage(), delegate.getLocaleRegion()), getString(key), args);
    }

    /**
     * Picks the singular key only for exactly 1; every other value, including 0 and negatives,
     * goes to the plural key, formatted with the value as its only argument. With
     * "Generic_CountSinglePhoto" and "Generic_CountPhotos", 1 returns "1 photo" and 0 returns "0
     * photos". Unlike formatString, the plural uses the default-locale overload of String.format,
     * not the delegate's locale.
     */
    public static String getMaybePlural(long value, String singleStringId, String pluralStringId) {
        if (value == 1) {
            // The singular text is returned as stored without formatting, so any specifier in it
            // stays visible; a singular key has to spell out its number in words or digits.
            return CaptureStrings.getString(singleStringId);
        } else {
            // The plural needs exactly the conversions that one long can fill, such as %d, %1$d or
            // %s; a second specifier like %2$d throws MissingFormatArgumentException, and a plural
            // that resolves to null throws NullPointerException.
            return String.format(CaptureStrings.getString(pluralStringId), value);
        }
    }

    /**
     * Adds a zero case in front of getMaybePlural: 0 returns the zero key's text, 1 the singular,
     * and anything else the formatted plural, so 0, 1 and 4 reach three different keys.
     */
    public static String getMaybeZeroOrPlural(long value, String zeroStringId, String singleStringId, String pluralStringId) {
        if (value == 0) {
            // As with the singular, the zero text is not formatted, so a specifier in it would be
            // shown literally.
            return CaptureStrings.getString(zeroStringId);
        } else {
            // Every non-zero value, negatives included, goes on to the singular-or-plural choice
            // unchanged.
            return getMaybePlural(value, singleStringId, pluralStringId);
        }
    }
}
