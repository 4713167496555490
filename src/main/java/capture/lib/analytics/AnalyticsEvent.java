/*
 * Defines an analytics contract in which three abstract sinks each receive an event name and an
 * optional Guava ImmutableMap of properties. A long list of default methods turns app moments
 * (onboarding, cards, albums, search, slideshow, uploads, storage, settings, memories, casting,
 * editing) into calls on those sinks. Each default fixes the event name, builds any properties
 * with ImmutableMap.of, and forwards to tag; five of them use tagOncePerLogin or tagOncePerInstall
 * instead. The interface keeps no state, so events can fire in any order, and delivery and any
 * once-only rule are left entirely to the implementing class.
 */
package capture.lib.analytics;

import com.google.common.collect.ImmutableMap;

/**
 * An implementation only has to supply the three abstract methods below. Overriding a default
 * would change the name or properties of that one event and leave every other event untouched.
 */
public interface AnalyticsEvent {
    /**
     * Receives every ordinary event. The map is the raw ImmutableMap type and is null whenever a
     * single-argument overload is used, so an implementation must treat a null map as an event
     * with no properties.
     */
    void tag(String eventId, ImmutableMap properties);
    /**
     * Meant for events that should count at most once per login. Nothing in this interface tracks
     * whether an event was already sent, so any deduplication lives in the implementation. Here
     * only instantsEnabled and editMediaEnabled route through it.
     */
    void tagOncePerLogin(String eventId, ImmutableMap properties);
    /**
     * Install-scoped counterpart of tagOncePerLogin. In this interface its only callers are the
     * three search lip "see" events further down.
     */
    void tagOncePerInstall(String eventId, ImmutableMap properties);

    /**
     * Most defaults below go through this overload. It passes null rather than an empty map, which
     * is why the sink has to accept null properties.
     */
    default void tag(final String eventId) {
        tag(eventId, null);
    }

    /**
     * Same null-properties convention as the plain tag overload, but routed to the install-scoped
     * sink.
     */
    default void tagOncePerInstall(final String eventId) {
        tagOncePerInstall(eventId, null);
    }

    /**
     * Same null-properties convention, routed to the login-scoped sink.
     */
    default void tagOncePerLogin(final String eventId) {
        tagOncePerLogin(eventId, null);
    }

    /**
     * ImmutableMap.of rejects null keys and values with a NullPointerException, so a null
     * linkSource throws before tag is ever reached. For example, appLaunched("widget") sends "App
     * launched" with {Source=widget}.
     */
    default void appLaunched(final String linkSource) {
        tag("App launched", ImmutableMap.of("Source", linkSource));
    }

    default void startScreen() {
        tag("Start screen");
    }

    default void tapToContinue() {
        tag("Tap to continue");
    }

    default void logInCompleted() {
        tag("Log-in complete");
    }

    default void logInSettingsScreen() {
        tag("Log-in settings screen");
    }

    /**
     * Both booleans are autoboxed and kept in insertion order. For example,
     * logInSettingsViewed(true, false) sends {Use mobile changed=true, Use mobile=false}.
     */
    default void logInSettingsViewed(final boolean useMobileChanged, final boolean useMobile) {
        tag("Log-in settings viewed", ImmutableMap.of("Use mobile changed", useMobileChanged, "Use mobile", useMobile));
    }

    default void signUpCompleted() {
        tag("Sign-up complete");
    }

    default void loggingOut() {
        tag("Logging out");
    }

    default void logOutComplete() {
        tag("Sign-out complete");
    }

    // permissions
    default void photosPermissionsScreen() {
        // Each permission step below sends its own fixed name with no properties. The request,
        // grant and deny outcomes are separate events rather than one event carrying a status
        // property.
        tag("Photos permissions screen");
    }

    default void photosPermissionsGiveAccessTapped() {
        tag("Photos permissions give access tapped");
    }

    default void photosAccessRequested() {
        tag("Photos access requested");
    }

    default void photosAccessGranted() {
        tag("Photos access granted");
    }

    default void photosAccessDenied() {
        tag("Photos access denied");
    }

    default void notificationsPermissionScreenSeen() {
        tag("Notifications permission screen seen");
    }

    /**
     * The event text differs from the method name, so anyone searching the received names must
     * look for the string here, not the method.
     */
    default void onboardFacialGroupingScreenOpen() {
        tag("Facial grouping screen seen");
    }

    default void notificationsPermissionRequested() {
        tag("Notifications permission requested");
    }

    default void notificationsPermissionGranted() {
        tag("Notifications permission granted");
    }

    default void networkConnectionScreenSeen() {
        tag("Network connection choice screen seen");
    }

    default void networkConnectionUseMobile() {
        tag("Network connection use mobile");
    }

    default void networkConnectionUseWiFiOnly() {
        tag("Network connection use WiFi only");
    }

    /**
     * The post-login subscription flow sends one fixed name per screen or button, all without
     * properties. Renaming a method is invisible to the sink, but editing a string changes the
     * name the sink receives.
     */
    default void postLoginTutorialSeen() {
        tag("Post login tutorial seen");
    }

    default void postLoginTutorialClosed() {
        tag("Post login tutorial closed");
    }

    default void postLoginSeeSubscriptionsPressed() {
        tag("Post login see subscriptions pressed");
    }

    default void postLoginContinueWithoutSubscriptionsPressed() {
        tag("Post login continue without subscriptions pressed");
    }

    default void postLoginSubscriptionHelpOpen() {
        tag("Post login subscription help open");
    }

    default void postLoginContinueNoSubscription() {
        tag("Post login continue no subscription pressed");
    }

    default void postLoginReconsiderNoSubscription() {
        tag("Post login reconsider no subscription pressed");
    }

    default void postLoginChooseSubscriptionBackPressed() {
        tag("Post login choose subscription back pressed");
    }

    default void postLoginChooseSubscriptionStartTrialPressed() {
        tag("Post login choose subscription start trial pressed");
    }

    default void postLoginChooseSubscriptionRetryPressed() {
        tag("Post login choose subscription retry pressed");
    }

    default void postLoginHelpMeChooseOpen() {
        tag("Post login help me choose open");
    }

    default void postLoginHelpMeChooseClose() {
        tag("Post login help me choose close");
    }

    /**
     * The session id must be non-null because ImmutableMap.of rejects null values.
     */
    default void connectLoadStarted(final String connectLogSessionId) {
        tag("Connect load started", ImmutableMap.of("Connect log session id", connectLogSessionId));
    }

    /**
     * errorCode must be non-null for the same ImmutableMap.of reason; callers without a code use
     * the overload below.
     */
    default void connectLoadFailed(final String errorCode) {
        tag("Connect load failed", ImmutableMap.of("Error code", errorCode));
    }

    default void connectLoadFailed() {
        // Filling in "unknown" means a failure without a code still carries an Error code
        // property. For example, connectLoadFailed() sends {Error code=unknown}.
        connectLoadFailed("unknown");
    }

    default void connectLoadRedirected() {
        tag("Connect load redirected");
    }

    default void connectLoadFinished() {
        tag("Connect load finished");
    }

    /**
     * A single-method callback that takes an int, so a lambda can stand in for it.
     */
    interface IntParamEvent {
        void send(int value);
    }

    default void profilePhotoAdded() {
        tag("Profile photo added");
    }
    
    default void nameAdded() {
        tag("Name added");
    }

    default void cardDismissed() {
        tag("Card dismissed");
    }
    
    default void cardPressed() {
        tag("Card pressed");
    }

    default void backendCardSeen(String id){
        // The caller's id becomes the whole event name, with no properties. An empty or changing
        // id yields an empty or changing event name.
        tag(id);
    }

    default void backendCardPressed(String id){
        // The body is identical to backendCardSeen, so a seen event and a pressed event differ
        // only if the caller passes different ids.
        tag(id);
    }

    default void uploadCardPressed(boolean progressViewEnabled) {
        // The flag is autoboxed to a Boolean. For example, uploadCardPressed(false) sends {Upload
        // progress view enabled=false}.
        tag("Upload Card Pressed", ImmutableMap.of("Upload progress view enabled", progressViewEnabled));
    }

    /**
     * Each upload card state below has its own fixed name and no properties. The caller must pick
     * the method that matches the current upload state, because no state value is passed to the
     * sink.
     */
    default void cardPressedUploadProgress() {
        tag("Card pressed - Upload - progress");
    }

    default void cardPressedUploadFinished() {
        tag("Card pressed - Upload - in sync");
    }

    default void cardPressedUploadImpedimentStorage() {
        tag("Card pressed - Upload - quota full");
    }

    default void cardPressedUploadImpedimentBattery() {
        tag("Card pressed - Upload - low power");
    }

    default void cardPressedUploadImpedimentNoWifi() {
        tag("Card pressed - Upload - no wifi/mobile off");
    }

    default void cardPressedUploadImpedimentNoConnection() {
        tag("Card pressed - Upload - no connection");
    }

    default void cardPressedUploadImpedimentAutoOff() {
        tag("Card pressed - Upload - autoupload off");
    }

    default void cardPressedUploadImpedimentNoPermission() {
        tag("Card pressed - Upload - no permission");
    }

    default void cardPressedUploadPreparing() {
        tag("Card pressed - Upload - preparing");
    }

    /**
     * The remaining card-pressed events follow the same fixed-name pattern and are kept separate
     * from the per-id backend card events above.
     */
    default void cardPressedInfoUploadFailure() {
        tag("Card pressed - Upload failure");
    }

    default void cardPressedInfoUploadOld() {
        tag("Card pressed - Copy old");
    }

    default void cardPressedBackgroundUploading() {
        tag("Card pressed - Enabled background uploading");
    }

    default void cardPressedInfoAndroidBatteryOptimizationsWhitelist() {
        tag("Card pressed - Info - Android battery optimizations whitelist");
    }

    default void cardPressedInfoFirstFavoritedPhoto() {
        tag("Card pressed - Info - First favorited photo");
    }

    default void cardPressedInfoImportFavoritePhoto() {
        tag("Card pressed - Info - Import favorited photos");
    }

    default void cardPressedInfoNewCollectionCard() {
        tag("Card pressed - Info - New collection card");
    }

    default void cardPressedAlbumJoined() {
        tag("Card pressed - Album - User joined");
    }

    default void cardPressedAlbumComment() {
        tag("Card pressed - Album - Comment added");
    }

    default void cardPressedAlbumPhotosAdded() {
        tag("Card pressed - Album - Photo added");
    }

    default void cardPressedAlbumLove() {
        tag("Card pressed - Album - Photo loved");
    }

    default void cardPressedRemote() {
        tag("Card pressed - Braze");
    }

    default void updatesOpenedFromTab() {
        tag("Updates opened from tab");
    }

    default void updatesOpenedFromToolbar() {
        tag("Updates opened from toolbar");
    }

    default void createPrivateAlbumStart() {
        tag("Create Private album - start");
    }

    default void createPrivateAlbumComplete() {
        tag("Create Private album - success");
    }

    default void createSharedAlbumStart() {
        tag("Create Shared album - start");
    }

    default void createSharedAlbumComplete() {
        tag("Create Shared album - success");
    }

    default void createSharedAlbumShareSuccess(final String target) {
        // target must be non-null or ImmutableMap.of throws.
        tag("Create Shared album - share success", ImmutableMap.of("Target", target));
    }

    default void createSharedAlbumShareSkip() {
        tag("Create Shared album - skip share");
    }

    default void openPrivateAlbum() {
        tag("Open private album");
    }

    default void openSharedAlbum() {
        tag("Open shared album");
    }

    default void tapSeeSubscriptionsFromAlbumsList() {
        // This sends the same name as tapBuyMoreStorageFromSeeSubscriptions, so the sink receives
        // identical events from both methods.
        tag("See subscriptions of a read only user");
    }

    default void albumsFilteringOpened() {
        tag("Album list filtering tapped");
    }

    default void albumsSortingOpened() {
        tag("Album list sorting tapped");
    }

    default void albumsTrashOpened() {
        tag("Album list recently deleted albums tapped");
    }

    default void albumPhotoSeenInFullScreen(boolean isMediaLovingEnabled) {
        // The boolean picks between two event names instead of being sent as a property. true
        // yields the shared-album name and false the private one.
        tag(isMediaLovingEnabled ? "Shared album photo seen in full screen" : "Private album photo seen in full screen");
    }

    default void addPhotosToAlbum(boolean isMediaLovingEnabled) {
        // Same name-selecting pattern: addPhotosToAlbum(true) sends "Photo added to a shared
        // album" with no map.
        tag(isMediaLovingEnabled ? "Photo added to a shared album" : "Photo added to a private album");
    }

    default void addPhotosToAlbumFromAlbum(boolean isMediaLovingEnabled){
        // Same pattern again, with distinct names for additions made from inside an album.
        tag(isMediaLovingEnabled ? "Photo added to a shared album from album" : "Photo added to a private album from album");
    }

    default void addComment() {
        tag("Comment added");
    }

    default void addLove() {
        tag("Love added");
    }

    default void shareExisting(final String target) {
        // target must be non-null or ImmutableMap.of throws.
        tag("Shared existing album", ImmutableMap.of("Target", target));
    }

    default void photoDidLongPress() {
        tag("Photos did longpress");
    }

    default void photoFastscrollerSectionTapped(final String itemType) {
        // This overload and the no-argument one send the same event name, so the sink sees one
        // event that sometimes has an Item type property and sometimes has none. itemType must be
        // non-null.
        tag("Photos navigation tapped", ImmutableMap.of(
                "Item type", itemType
        ));
    }

    default void photoFastscrollerSectionTapped() {
        tag("Photos navigation tapped");
    }

    default void fastscrollerV2WithLocationsSeen() {
        tag("Fastscroller v2 with locations seen");
    }

    default void fastscrollerV2WithLocationsUsed() {
        tag("Fastscroller v2 with locations used");
    }

    default void photoViewedFullscreen() {
        tag("Photos viewed fullscreen");
    }

    default void photoShared() {
        tag("Photos shared");
    }

    default void trashOpened() {
        tag("Trash opened");
    }

    default void galleryHeader(final boolean isToggle, final boolean isEnter, final boolean wasGallery) {
        // Parameters map to keys as follows: isToggle to longPress, isEnter to becameSelected,
        // wasGallery to wasInSelectMode. For example, galleryHeader(true, false, true) sends
        // {longPress=true, becameSelected=false, wasInSelectMode=true}.
        tag("Photos gallery header interaction", ImmutableMap.of(
            "longPress", isToggle, "becameSelected", isEnter, "wasInSelectMode", wasGallery));
    }

    default void searchUpliftTooltipSeen() {
        tag("Search uplift tooltip seen");
    }

    default void searchUpliftPopupSeen() {
        tag("Search uplift popup seen");
    }

    default void searchUpliftTooltipDismissed() {
        tag("Search uplift tooltip dismissed");
    }

    default void searchUpliftPopupDismissed() {
        tag("Search uplift popup not now tapped");
    }

    default void tapSearchUpliftTooltipFAB() {
        tag("Search uplift tooltip FAB button tapped");
    }

    default void tapSearchUpliftPopupTryNow() {
        tag("Search uplift popup try now tapped");
    }

    default void tapBuyMoreStorageFromSeeSubscriptions() {
        // This sends the same name as tapSeeSubscriptionsFromAlbumsList.
        tag("See subscriptions of a read only user");
    }

    default void uploadsViewOpen() {
        tag("Opened uploads-view");
    }

    default void uploadsViewToggleShowErrorList() {
        tag("Toggled show error-list");
    }

    default void errorListOpen() {
        tag("Opened error-list of specific type");
    }

    default void searchFabButtonSeen() {
        // The search FAB and search lip events below are all plain tag calls with fixed names. A
        // repeated tap or drag sends the event again each time.
        tag("Search FAB button seen");
    }

    default void searchFabTapped() {
        tag("Search FAB button tapped");
    }

    default void searchFabSelectTapped() {
        tag("Search FAB tapped in select-mode");
    }

    default void searchLipBackPressed() {
        tag("Search lip back pressed");
    }

    default void searchFabClear() {
        tag("Search FAB clear filters tapped");
    }

    default void searchLipClear() {
        tag("Search lip clear filters tapped");
    }

    default void searchLipDrag() {
        tag("Search lip was dragged");
    }

    default void searchLipSelectFilter() {
        tag("Search lip select filter");
    }

    default void searchLipFilterScrolled() {
        tag("Search lip filter scrolled");
    }

    default void searchLipSelectFilterFavorite() {
        tag("Search lip select filter favorite");
    }

    default void searchLipSelectFilterRecent() {
        tag("Search lip select filter recent");
    }

    default void searchLipSelectFilterContentType() {
        tag("Search lip select filter content type");
    }

    default void searchLipSelectFilterLocation() {
        tag("Search lip select filter location");
    }

    default void searchLipSelectFilterFace() {
        tag("Search lip select filter face");
    }

    default void searchLipSelectFilterCombined(final String categories) {
        // categories is passed through as a single string without being split, and it must be
        // non-null.
        tag("Search lip select filter combined", ImmutableMap.of("categories", categories));
    }

    default void searchLipSeeAllEnabled() {
        // This and the next two search lip events go to the install-scoped sink, so whether they
        // repeat depends only on that implementation.
        tagOncePerInstall("Search lip see all enabled");
    }

    default void searchLipSeePeopleSeen() {
        tagOncePerInstall("Search lip see people seen");
    }

    default void searchLipSeePlacesSeen() {
        tagOncePerInstall("Search lip see faces seen");
    }

    default void searchLipSeeAllPressed() {
        // Unlike the three install-scoped events just above, a press is tagged on every call.
        tag("Search lip see all pressed");
    }

    // slideshow events
    default void slideshowDelete(final int clickedPosition) {
        // The int is autoboxed under the key Count. For example, slideshowDelete(3) sends
        // "Slideshow delete" with {Count=3}. All nine slideshow methods use this same shape and
        // differ only in the event name.
        tag("Slideshow delete", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowAddToAlbum(final int clickedPosition) {
        tag("Slideshow add to album", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowDownload(final int clickedPosition) {
        tag("Slideshow download", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowDeleteLocalCopy(final int clickedPosition){
        tag("Slideshow delete local copy", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowInfo(final int clickedPosition){
        tag("Slideshow info", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowShare(final int clickedPosition){
        tag("Slideshow share", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowUndo(final int clickedPosition){
        tag("Slideshow undo", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowFavorite(final int clickedPosition){
        tag("Slideshow favorite", ImmutableMap.of("Count", clickedPosition));
    }

    default void slideshowEdit(final int clickedPosition){
        tag("Slideshow edit", ImmutableMap.of("Count", clickedPosition));
    }

    default void photoInfoLocationPressed() {
        tag("PhotoInfo location pressed");
    }

    //Upload quality metrics
    default void fileUploadFailed(final int uploadErrorCode){
        // The int code is sent as given, with no mapping to text.
        tag("File upload failed", ImmutableMap.of( "Upload error code", uploadErrorCode));
    }

    default void slowUploadWriteFailed(final int secondsWriteBlocked){
        // The failed and succeeded variants share one property key and differ only in event name.
        // The seconds value is passed through without any conversion here.
        tag("Slow upload write failed", ImmutableMap.of("Seconds that write() was blocked", secondsWriteBlocked));
    }

    default void slowUploadWriteSucceeded(final int secondsWriteBlocked){
        tag("Slow upload write succeeded", ImmutableMap.of("Seconds that write() was blocked", secondsWriteBlocked));
    }

    default void fullAssetScanCompleted(final int secondsSinceScanStarted, final int assetsFound, final int newAssetsFound){
        // Three ints go under three keys, in this order. For example, fullAssetScanCompleted(12,
        // 500, 20) sends {Seconds since scan was started=12, Number of assets found=500, Number of
        // new assets found=20}.
        tag("Full asset scan completed", ImmutableMap.of("Seconds since scan was started", secondsSinceScanStarted,"Number of assets found", assetsFound, "Number of new assets found", newAssetsFound));
    }

    // free up space
    default void pressFreeUpSpace()
    {
        // Each free-up-space button has its own fixed name with no properties.
        tag("Press Free up space");
    }

    default void pressFreeUpSpaceLearnMore()
    {
        tag("Press Learn more about Free up space");
    }

    default void pressFreeUpAll()
    {
        tag("Press Free up all");
    }

    default void pressFreeUpRecent()
    {
        tag("Press Free up recent");
    }

    default void pressFreeUpOld()
    {
        tag("Press Free up old");
    }

    default void pressFreeUpVideos()
    {
        tag("Press Free up videos");
    }

    default void pressFreeUpScreenshots()
    {
        tag("Press Free up screenshots");
    }

    default void pressFreeUpAccept(final int files){
        // The count goes under "Files to delete". For example, pressFreeUpAccept(40) sends {Files
        // to delete=40}.
        tag("Press Free up accept", ImmutableMap.of("Files to delete", files));
    }

    default void freeUpSpaceFailedCount(final int count)
    {
        // count is autoboxed under the key Count, and a zero is sent like any other value.
        tag("Count of files failed to be deleted by Free Up Space", ImmutableMap.of("Count", count));
    }

    default void freedUpSpace(final long space)
    {
        // The long stays a Long in the map, and no unit conversion is done here, so the value
        // arrives in whatever unit the caller uses.
        tag("Freed up space", ImmutableMap.of("amount", space));
    }

    default void pressBuyMoreSpace()
    {
        tag("Press Buy more space");
    }

    default void pressBuyMoreSpaceComplete(final long usedLiveWire, final long usedRawLiveWire)
    {
        // usedLiveWire goes under "Used space before purchase" and usedRawLiveWire under
        // "Available space before purchase", both as Longs.
        tag("Press Buy more space complete", ImmutableMap.of(
            "Used space before purchase", usedLiveWire, "Available space before purchase", usedRawLiveWire));
    }

    // storage
    default void storageBreakdownOpened() {
        tag("Storage Breakdown Opened");
    }

    default void recentlyDeletedOpened() {
        tag("Recently Deleted Opened");
    }

    default void deviceFoldersOpened() {
        // The folder toggle events below are fixed names with no properties. Each specific app
        // folder has its own method, so a new folder type needs a new method here rather than a
        // parameter.
        tag("Device Folders Opened");
    }

    default void deviceFoldersToggleOff() {
        tag("Device Folders Toggle Off");
    }

    default void deviceFoldersToggleOffConfirmDelete() {
        tag("Device Folders Toggle Off Confirm Delete");
    }

    default void deviceFoldersToggleOffAbortDelete() {
        tag("Device Folders Toggle Off Abort Delete");
    }

    default void deviceFoldersToggleOffMessenger() {
        tag("Device Folders Toggle Off Messenger");
    }

    default void deviceFoldersToggleOffFacebook() {
        tag("Device Folders Toggle Off Facebook");
    }

    default void deviceFoldersToggleOffSnapchat() {
        tag("Device Folders Toggle Off Snapchat");
    }

    default void deviceFoldersToggleOffWhatsapp() {
        tag("Device Folders Toggle Off Whatsapp");
    }

    default void deviceFoldersToggleOffScreenshots() {
        tag("Device Folders Toggle Off Screenshots");
    }

    default void deviceFoldersToggleOn() {
        tag("Device Folders Toggle On");
    }

    default void toggleAutoOff() {
        // The event text describes copying photos while the method name says auto, so the string
        // is what identifies this event to the sink.
        tag("Copy Photos turned off");
    }

    default void toggleAutoOn() {
        tag("Copy Photos turned on");
    }

    default void toggleMobileOff() {
        // The mobile-data toggles come in on/off pairs, with separate pairs for all media and for
        // videos only.
        tag("Use Mobile turned off");
    }

    default void toggleMobileOn() {
        tag("Use Mobile turned on");
    }

    default void toggleMobileVideosOff() {
        tag("Use Mobile for Videos turned off");
    }

    default void toggleMobileVideosOn() {
        tag("Use Mobile for Videos turned on");
    }

    default void pressHelpAndSupport() {
        tag("Press Help and Support");
    }

    default void TOGGLE_BETA_ON() {
        // This pairs with toggleBetaOff below. Callers must use this exact upper-case method name.
        tag("Beta program turned on");
    }

    default void toggleBetaOff() {
        tag("Beta program turned off");
    }

    default void buyMoreStorageChooseSubscriptionStartPressed() {
        // These buy-more-storage subscription events mirror the post-login ones but use their own
        // names, so the two flows stay separate at the sink.
        tag("Buy more storage choose subscription start pressed");
    }

    default void buyMoreStorageChooseSubscriptionRetryPressed() {
        tag("Buy more storage choose subscription retry pressed");
    }

    default void buyMoreStorageChooseSubscriptionHelpMeChooseOpen() {
        tag("Buy more storage choose subscription help me choose open");
    }

    // tab events
    default void photosTabOpened() {
        // Tab and screen events fire on every call, with no once-only scoping.
        tag("Photos tab opened");
    }

    default void albumsTabOpened() {
        tag("Albums tab opened");
    }

    default void meTabOpened() {
        tag("Me tab opened");
    }

    default void settingsScreen() {
        tag("Settings screen");
    }

    /////////////
    // Instants
    /////////////

    default void instantsEnabled() {
        // This goes to the login-scoped sink, unlike every other memories event below, which uses
        // plain tag.
        tagOncePerLogin("Instants enabled");
    }

    default void instantsOpened() {
        tag("Instants opened");
    }

    default void instantsShareTap() {
        tag("Instants photo share tapped");
    }

    default void instantsFavoriteTap(final boolean favorited) {
        // favorited is autoboxed. The key name matches the one used in collectionFavoriteTap, so
        // both events share the property name.
        tag("Instants photo favorite tapped", ImmutableMap.of("favorited", favorited));
    }

    default void instantsPauseTap() {
        tag("Instants pause tapped");
    }

    default void instantsNewUnseen() {
        tag("New unseen instant memory");
    }

    default void instantsSeenTutorial() {
        tag("Seen tutorial");
    }

    default void instantsOverflowTimelineTap() {
        tag("Instants overflow jump to time tapped");
    }

    default void instantsTimelineIconTap() {
        tag("Instants icon jump to time tapped");
    }

    default void instantsAddedPhotosToAlbum(final boolean shared){
        // The boolean selects the event name. true yields the shared-album variant and false the
        // private one, with no map.
        tag(shared ? "Added photos to a shared album from memories" : "Added photos to a private album from memories");
    }
    /////////////
    // Collections
    /////////////

    // dashboard
    default void collectionAvailable() {
        // The dashboard availability events fire every time they are called. Any limiting to one
        // report per collection must happen in the caller.
        tag("Collection available");
    }

    default void collectionUnseenAvailable() {
        tag("Collection unseen available");
    }

    default void collectionUnseenHighlightAvailable() {
        tag("Collection unseen highlight available");
    }

    // details view
    default void collectionOpened() {
        tag("Collection opened");
    }

    default void collectionHighlightShareTap() {
        tag("Collection highlight icon photo share tapped");
    }

    default void collectionHighlightFavoriteTap() {
        tag("Collection highlight icon photo favorite tapped");
    }

    default void collectionFavoriteTap(final boolean favorited) {
        // Same favorited property shape as instantsFavoriteTap, under a different event name.
        tag("Collection photo favorite tapped", ImmutableMap.of("favorited", favorited));
    }

    default void collectionPauseTap() {
        tag("Collection pause tapped");
    }

    default void collectionSeenTutorial() {
        tag("Seen Collection tutorial");
    }

    default void collectionTimelineIconTap() {
        tag("Collection highlight icon jump to timeline tapped");
    }

    default void collectionIconFullCollectionTap() {
        tag("Collection highlight icon full collection tapped");
    }

    default void collectionAddedPhotosToAlbum(final boolean shared){
        // This uses the same name-selecting pattern as instantsAddedPhotosToAlbum, with
        // collection-specific names.
        tag(shared ? "Added photos to a shared album from collection" : "Added photos to a private album from collection");
    }

    // collection grid view
    default void collectionGridOpened() {
        // Grid and full-screen collection events are fixed names with no properties. Each view has
        // its own share and add-to-album names.
        tag("Collection grid opened");
    }

    default void collectionGridFullScreenOpened() {
        tag("Collection grid fullscreen opened");
    }

    default void collectionGridShareTap() {
        tag("Collection grid icon photo share tapped");
    }

    default void collectionGridAddToAlbum() {
        tag("Collection grid overflow add to album tapped");
    }

    // collection full screen
    default void collectionFullScreenFavoriteTap() {
        tag("Collection full screen icon favorite tapped");
    }

    default void collectionFullScreenShareTap() {
        tag("CCollection full screen icon share tapped");
    }

    default void collectionFullScreenShowInTimelineTap() {
        tag("Collection full screen icon show in timeline tapped");
    }

    default void collectionFullScreenAddToAlbum() {
        tag("Collection full screen overflow add to album tapped");
    }

    default void addFromCamera(final String context) {
        // context must be non-null or ImmutableMap.of throws.
        tag("Add from camera", ImmutableMap.of("Context", context));
    }

    default void lostUnlimitedStorage() {
        tag("Lost unlimited storage");
    }

    default void appToForeground() {
        // The foreground and background events fire on every transition, so the sink receives one
        // event per move rather than one per session.
        tag("App moved to foreground");
    }

    default void appToBackground() {
        tag("App moved to background");
    }

    /**
     * The single-line body follows the same fixed-name pattern as the rest.
     */
    default void spotlightAlbumResultClicked() { tag("Spotlight album result clicked"); }

    // cast

    default void castEnabled() {
        tag("Chromecast enabled");
    }

    default void castSeenFirstTime() {
        // Despite the first-time wording, this goes through plain tag. Any limit to a single send
        // must come from the caller or the implementation.
        tag("Chromecast seen");
    }

    default void castTooltipSeen() {
        tag("Chromecast tooltip seen");
    }

    default void castIconTapped() {
        tag("Chromecast pressed");
    }

    default void castConnectedToTV() {
        tag("Chromecast connect to tv");
    }

    default void backgroundUploadingNotificationDismissed() {
        // Notification dismissals are fixed-name events with no properties.
        tag("Background uploading notification dismissed");
    }

    default void sharedAlbumPhotoAddedNotificationDismissed() {
        tag("Shared album photo added notification dismissed");
    }

    default void favoritePhotoPressed() {
        tag("Favorite photo pressed");
    }

    // ---- Photo/Video Editing ----

    default void editMediaEnabled() {
        // This is the second of the two login-scoped events in this interface.
        tagOncePerLogin("Media editing enabled");
    }

    default void editPhotoButtonSeen() {
        // The photo and video editing events come in parallel pairs: button seen, pressed,
        // complete and cancelled.
        tag("Photo editing button seen");
    }

    default void editVideoButtonSeen() {
        tag("Video editing button seen");
    }

    default void editPhotoPressed() {
        tag("Edit photo pressed");
    }

    default void editVideoPressed() {
        tag("Edit video pressed");
    }

    default void editPhotoStarted(final String target, final String candidates) {
        // Both strings must be non-null. The keys are written as Target with a capital and
        // candidates in lower case, and the sink receives them exactly as written here.
        tag("Edit photo started", ImmutableMap.of("Target", target, "candidates", candidates));
    }

    default void editPhotoComplete() {
        // Completion and cancellation are separate names for photo and video, so a started edit
        // that never ends sends only the started event.
        tag("Edit photo complete");
    }

    default void editVideoComplete() {
        tag("Edit video complete");
    }

    default void editPhotoCancelled() {
        tag("Edit photo cancelled");
    }

    default void editVideoCancelled() {
        tag("Edit video cancelled");
    }
}
