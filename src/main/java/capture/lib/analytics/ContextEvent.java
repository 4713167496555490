/*
 * Defines a fixed catalogue of analytics summary events, each pairing a display name with the set
 * of parameters reported for it. The parameters are constants grouped per screen in nested
 * interfaces. Each enum constant's constructor gathers the parameters it uses into an immutable
 * set. Every event also carries the shared exit parameter from Summary. Callers read the display
 * string through the name field or toString and iterate args to learn which parameters belong to
 * an event.
 */
package capture.lib.analytics;

import com.google.common.collect.ImmutableSet;

/**
 * Enum name() still returns the constant identifier, such as PHOTOS_SUMMARY, while the public name
 * field and toString return the display string, such as Photos summary.
 */
public enum ContextEvent {

    /**
     * The order of this list is the iteration order of args, because ImmutableSet keeps
     * first-insertion order; it need not match the declaration order inside PhotosSummary.
     */
    PHOTOS_SUMMARY("Photos summary",
      PhotosSummary.N_FULLSCREEN_PHOTO,
      PhotosSummary.N_FULLSCREEN_VIDEO,
      PhotosSummary.N_SHARED,
      PhotosSummary.LAYOUT_CHANGED,
      PhotosSummary.FILTER_CHANGED,
      PhotosSummary.N_DELETED,
      PhotosSummary.N_ADDED,
      PhotosSummary.DID_SCROLL_FASTSCROLLER,
      PhotosSummary.DID_SCROLL_NORMAL,
      PhotosSummary.DID_LONG_PRESS_TO_SELECT,
      PhotosSummary.SLIDESHOW_ADD_TO_ALBUM_COUNT,
      PhotosSummary.SLIDESHOW_DELETE_COUNT,
      PhotosSummary.SLIDESHOW_DELETE_LOCAL_COPY_COUNT,
      PhotosSummary.SLIDESHOW_DOWNLOAD_COUNT,
      PhotosSummary.SLIDESHOW_INFO_COUNT,
      PhotosSummary.SLIDESHOW_SHARE_COUNT,
      PhotosSummary.SLIDESHOW_UNDO_COUNT,
      PhotosSummary.SLIDESHOW_FAVORITE_COUNT,
      PhotosSummary.SLIDESHOW_EDIT_COUNT,
      Summary.EXIT),

    /**
     * Layout and sorting each appear twice here, once as a Boolean changed flag and once as a Long
     * value.
     */
    ALBUM_SUMMARY("Album summary",
      AlbumSummary.DID_SELECT,
      AlbumSummary.N_PHOTOS,
      AlbumSummary.N_VIDEOS,
      AlbumSummary.N_COMMENTS,
      AlbumSummary.N_LOVES,
      AlbumSummary.N_USERS,
      AlbumSummary.N_TIMES_SHARED,
      AlbumSummary.LAYOUT_CHANGED,
      AlbumSummary.LAYOUT,
      AlbumSummary.SORTING_CHANGED,
      AlbumSummary.SORTING,
      Summary.EXIT),

    /**
     * Four screen-specific parameters plus the shared exit parameter make up this event's args.
     */
    ALBUM_LIST_SUMMARY("Album list summary",
      AlbumListSummary.N_ALBUMS,
      AlbumListSummary.N_ALBUMS_DISPLAYED,
      AlbumListSummary.DID_CHANGE_FILTER,
      AlbumListSummary.DID_CHANGE_SORTING,
      Summary.EXIT),

    /**
     * Only the constants named in this call belong to the settings event, so declaring a new
     * constant in SettingsSummary does not add it to args.
     */
    SETTINGS_SUMMARY("Settings summary",
      SettingsSummary.DID_CHANGE_AUTO_UPLOAD,
      SettingsSummary.DID_CHANGE_USE_MOBILE_DATA_FOR_PHOTOS,
      SettingsSummary.DID_CHANGE_USE_MOBILE_DATA_FOR_VIDEOS,
      SettingsSummary.CLICKED_FREE_UP_SPACE,
      SettingsSummary.CLICKED_BUY_MORE_STORAGE,
      SettingsSummary.CLICKED_BACKGROUND_UPLOADING,
      SettingsSummary.CLICKED_NOTIFICATION_PERMISSION,
      SettingsSummary.CLICKED_LICENSES,
      SettingsSummary.CLICKED_TOS,
      SettingsSummary.CLICKED_TELENOR_ID,
      SettingsSummary.CLICKED_PRIVACY_SETTINGS,
      SettingsSummary.CLICKED_FEEDBACK,
      SettingsSummary.CLICKED_CS,
      SettingsSummary.CLICKED_LOG_OUT,
      SettingsSummary.OPENED_SECRET_SETTINGS,
      Summary.EXIT),

    /**
     * The semicolon after this constant ends the enum constants, so any new event must be inserted
     * before it with a comma.
     */
    ME_SUMMARY("Me summary",
      MeSummary.N_TOTAL_CARD_COUNT,
      MeSummary.N_UNREAD_CARD_COUNT,
      MeSummary.N_NOTIFICATIONS_DISMISSED,
      MeSummary.DID_SET_PROFILE_PHOTO,
      MeSummary.DID_SET_NAME,
      MeSummary.DID_SET_COVER_PHOTO,
      Summary.EXIT);

    public final String name;
    /**
     * The raw EventParameter type lets String, Boolean and Long parameters share one set, so a
     * reader of args must take each parameter's value type from its constant's declaration.
     */
    public final ImmutableSet<EventParameter> args;

    /**
     * Enum constructors are implicitly private. ImmutableSet.copyOf keeps a repeated parameter
     * only at its first position and throws NullPointerException on a null argument, which would
     * make loading the whole enum fail.
     */
    private ContextEvent(String name, EventParameter... args) {
        this.name = name;
        this.args = ImmutableSet.copyOf(args);
    }

    @Override
    public String toString() {
        // Returning the display name means string concatenation and String.valueOf on an event
        // yield, for example, Album summary rather than ALBUM_SUMMARY.
        return name;
    }

    /**
     * Holds parameters common to all events; EXIT is the last entry in each of the five
     * constructor calls above.
     */
    public interface Summary {
        /**
         * EXIT is the only String-typed parameter in this file; all the others are Boolean or
         * Long.
         */
        EventParameter<String> EXIT = EventParameter.s("Exit via", "App to background");
    }

    /**
     * Interface fields are implicitly public static final, so these are shared constants, created
     * when the interface is first touched during the enum constants' own initialization.
     */
    public interface PhotosSummary {
        EventParameter<Boolean> DID_SCROLL_NORMAL = EventParameter.b("Scroll Photos view", false);
        EventParameter<Boolean> DID_SCROLL_FASTSCROLLER = EventParameter.b("Scroll fastscroller", false);
        /**
         * Count parameters are declared as Long with a 0 second argument, and flag parameters as
         * Boolean with false.
         */
        EventParameter<Long> N_FULLSCREEN_PHOTO = EventParameter.i("Photos viewed fullscreen", 0);
        EventParameter<Long> N_FULLSCREEN_VIDEO = EventParameter.i("Videos viewed fullscreen", 0);
        EventParameter<Boolean> LAYOUT_CHANGED = EventParameter.b("Layout changed to", false);
        EventParameter<Boolean> FILTER_CHANGED = EventParameter.b("Filter changed to", false);
        EventParameter<Boolean> DID_LONG_PRESS_TO_SELECT = EventParameter.b("Long press to select", false);
        EventParameter<Long> N_SHARED = EventParameter.i("Photos shared", 0);
        EventParameter<Long> N_DELETED = EventParameter.i("Items deleted", 0);
        EventParameter<Long> N_ADDED = EventParameter.i("Items added", 0);

        /**
         * The slideshow counters share the Slideshow prefix in their label strings, which keeps
         * them distinct from the similarly named grid-level counters such as N_DELETED and
         * N_SHARED.
         */
        EventParameter<Long> SLIDESHOW_ADD_TO_ALBUM_COUNT = EventParameter.i("Slideshow add to album count", 0);
        EventParameter<Long> SLIDESHOW_DELETE_COUNT = EventParameter.i("Slideshow delete count", 0);
        EventParameter<Long> SLIDESHOW_DELETE_LOCAL_COPY_COUNT = EventParameter.i("Slideshow delete local copy count", 0);
        EventParameter<Long> SLIDESHOW_DOWNLOAD_COUNT = EventParameter.i("Slideshow download count", 0);
        EventParameter<Long> SLIDESHOW_INFO_COUNT = EventParameter.i("Slideshow info count", 0);
        EventParameter<Long> SLIDESHOW_SHARE_COUNT = EventParameter.i("Slideshow share count", 0);
        EventParameter<Long> SLIDESHOW_UNDO_COUNT = EventParameter.i("Slideshow undo count", 0);
        EventParameter<Long> SLIDESHOW_FAVORITE_COUNT = EventParameter.i("Slideshow favorite count", 0);
        EventParameter<Long> SLIDESHOW_EDIT_COUNT = EventParameter.i("Slideshow edit count", 0);

        //Instants analytics count
        EventParameter<Long> INSTANTS_FAVORITE_COUNT = EventParameter.i("instants_favorite_count", 0);
        EventParameter<Long> COLLECTIONS_FAVORITE_COUNT = EventParameter.i("collections_favorite_count", 0);
    }

    public interface AlbumListSummary {
        /**
         * N_ALBUMS and N_ALBUMS_DISPLAYED are separate counts, so the event can report a total
         * alongside the number that was displayed.
         */
        EventParameter<Long> N_ALBUMS = EventParameter.i("Albums", 0);
        EventParameter<Long> N_ALBUMS_DISPLAYED = EventParameter.i("Albums displayed", 0);
        EventParameter<Boolean> DID_CHANGE_FILTER = EventParameter.b("Changed filter", false);
        EventParameter<Boolean> DID_CHANGE_SORTING = EventParameter.b("Changed sorting", false);
    }

    public interface AlbumSummary {
        /**
         * Album parameter labels such as Photos and Videos are plain nouns, and the enum constant
         * they are reported under gives them their context.
         */
        EventParameter<Boolean> DID_SELECT = EventParameter.b("Did select", false);
        EventParameter<Long> N_PHOTOS = EventParameter.i("Photos", 0);
        EventParameter<Long> N_VIDEOS = EventParameter.i("Videos", 0);
        EventParameter<Long> N_COMMENTS = EventParameter.i("Comments", 0);
        EventParameter<Long> N_LOVES = EventParameter.i("Loves", 0);
        EventParameter<Long> N_USERS = EventParameter.i("Users", 0);
        EventParameter<Long> N_TIMES_SHARED = EventParameter.i("Times shared", 0);
        EventParameter<Boolean> LAYOUT_CHANGED = EventParameter.b("Layout changed", false);
        /**
         * Unlike LAYOUT_CHANGED on the line before, this is a Long value rather than a flag.
         */
        EventParameter<Long> LAYOUT = EventParameter.i("Layout", 0);
        EventParameter<Boolean> SORTING_CHANGED = EventParameter.b("Sorting changed", false);
        EventParameter<Long> SORTING = EventParameter.i("Sorting", 0);
    }

    /**
     * The blank-line groups here do not match the order used by SETTINGS_SUMMARY, whose
     * constructor list decides the order of args.
     */
    public interface SettingsSummary {
        EventParameter<Boolean> DID_CHANGE_AUTO_UPLOAD = EventParameter.b("Auto Upload modified", false);
        EventParameter<Boolean> DID_CHANGE_USE_MOBILE_DATA_FOR_PHOTOS = EventParameter.b("Use mobile data for photos modified", false);
        EventParameter<Boolean> DID_CHANGE_USE_MOBILE_DATA_FOR_VIDEOS = EventParameter.b("Use mobile data for videos modified", false);

        EventParameter<Boolean> CLICKED_BACKGROUND_UPLOADING = EventParameter.b("Background uploading clicked", false);
        EventParameter<Boolean> CLICKED_NOTIFICATION_PERMISSION = EventParameter.b("Notification permission toggle clicked", false);

        EventParameter<Boolean> CLICKED_FREE_UP_SPACE = EventParameter.b("Free up Space clicked", false);
        EventParameter<Boolean> CLICKED_BUY_MORE_STORAGE = EventParameter.b("Buy More Storage clicked", false);

        EventParameter<Boolean> CLICKED_DEVICE_FOLDERS = EventParameter.b("Device Folders clicked", false);
        EventParameter<Boolean> CLICKED_RECENTLY_DELETED = EventParameter.b("Recently deleted clicked", false);

        EventParameter<Boolean> CLICKED_LICENSES = EventParameter.b("Licenses clicked", false);
        EventParameter<Boolean> CLICKED_HELP_AND_SUPPORT = EventParameter.b("Help and Support clicked", false);
        EventParameter<Boolean> CLICKED_RELEASE_NOTES = EventParameter.b("Release notes clicked", false);

        EventParameter<Boolean> CLICKED_CS = EventParameter.b("Customer Support clicked", false);
        EventParameter<Boolean> CLICKED_FEEDBACK = EventParameter.b("Feedback clicked", false);
        EventParameter<Boolean> CLICKED_CONTACT_SUPPORT = EventParameter.b("Chat clicked", false);

        EventParameter<Boolean> CLICKED_TOS = EventParameter.b("Capture Terms of Service clicked", false);
        EventParameter<Boolean> CLICKED_TELENOR_ID = EventParameter.b("Telenor ID clicked", false);
        EventParameter<Boolean> CLICKED_PRIVACY_SETTINGS = EventParameter.b("Privacy settings clicked", false);
        EventParameter<Boolean> CLICKED_ABOUT = EventParameter.b("About clicked", false);

        EventParameter<Boolean> CLICKED_LOG_OUT = EventParameter.b("Log out clicked", false);

        EventParameter<Boolean> OPENED_SECRET_SETTINGS = EventParameter.b("Secret Settings Opened", false);
    }

    /**
     * Three Long counts come first, followed by three Boolean flags, and all six are listed in
     * ME_SUMMARY.
     */
    public interface MeSummary {
        EventParameter<Long> N_TOTAL_CARD_COUNT = EventParameter.i("Card count", 0);
        EventParameter<Long> N_UNREAD_CARD_COUNT = EventParameter.i("Unread card count", 0);
        EventParameter<Long> N_NOTIFICATIONS_DISMISSED = EventParameter.i("Cards dismissed", 0);

        EventParameter<Boolean> DID_SET_PROFILE_PHOTO = EventParameter.b("Profile photo set", false);
        EventParameter<Boolean> DID_SET_NAME = EventParameter.b("Name set", false);
        EventParameter<Boolean> DID_SET_COVER_PHOTO = EventParameter.b("Cover photo set", false);
    }
}
