/*
 * Defines a fixed catalogue of user-facing messages, each pairing a string identifier with a
 * Message built from localized strings or from lambdas that compute text out of a MessageContext.
 * Each constructor binds a default context to its Message through setContext, so every key a
 * lambda reads already holds a value before any caller supplies real data. Strings passed directly
 * are resolved through getString once, when the enum constants are initialised. Lambda text
 * depends on the context values present when the callable runs. The notification entries also
 * carry channel and identifier keys in their context.
 */
package capture.lib.communication;

import capture.lib.services.NotificationIdentifier;
import capture.lib.services.NotificationService;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;

import java.util.Collections;
import java.util.List;

import static capture.lib.CaptureStrings.formatString;
import static capture.lib.CaptureStrings.getString;

public enum Messages {
    
    /**
     * The title joins the entry in users with the user ids taken from cardObjects through
     * MiscUtil, and the body is the comment value unchanged. The defaults of an empty list, an
     * empty SparseArray and an empty string give both lambdas something to read.
     */
    ALBUM_COMMENT("album_comment", new Message(Delivery.IN_APP, new CallableWithMessageContext<>((context) -> {
        List cardObjects = context.get("cardObjects");
        return MiscUtil.getUsersLabel(context.get("users"), MiscUtil.getUserIds(cardObjects));
    }), new CallableWithMessageContext<>((context) -> context.get("comment"))), new MessageContext(){{
        put("cardObjects", Collections.emptyList());
        put("users", SparseArray.of());
        put("comment", "");
    }}),

    /**
     * Only a null date selects the just-loved string. The default date is an empty string, not
     * null, so with the defaults the formatted variant runs with an empty date.
     */
    ALBUM_LOVE("album_love", new Message(Delivery.IN_APP, new CallableWithMessageContext<>((context) -> {
        String date = context.get("date");
        if (date == null){ return getString("Activity_Albums_UserJustLovedPhoto");}

        return formatString("Activity_Albums_UserLovedPhoto", date);
    })), new MessageContext(){{
        put("date", "");
    }}),

    /**
     * Entries like this one hold fixed text: header and description are looked up once at class
     * initialisation, and they get an empty MessageContext from the two-argument constructor.
     */
    ANDROID_BACKGROUND_UPLOADING("android_background_uploading", new Message(Delivery.IN_APP,
            getString("Cards_AndroidBackgroundUploadingHeader"),
            getString("Cards_AndroidBackgroundUploadingDescription"))),

    ANDROID_PERMISSION_AUTO_RESET("android_permission_auto_reset", new Message(Delivery.IN_APP,
            getString("Cards_AndroidUnusedAppRestrictionHeader"),
            getString("Cards_AndroidUnusedAppRestrictionDescription"))),

    BACKGROUND_UPLOADING("background_uploading", new Message(Delivery.IN_APP,
            getString("Cards_LocationBasedUpload_Title"), getString("Cards_LocationBasedUpload_Text"))),
    
    BUY_STORAGE("buy_storage", new Message(Delivery.IN_APP ,
            getString("Cards_NeedMoreCaptureStorage_Title"),
            new CallableWithMessageContext<>(((context -> {
                // The value is unboxed in the arithmetic below, so the key must hold a non-null
                // Long. The default of 0L yields zero gigabytes.
                Long additionalNeededSpace = context.get("additionalNeededSpace");
                //Round the byte count up to whole gigabytes
                long gigs = (additionalNeededSpace + 1024 * 1024 * 1024 - 1) / (1024 * 1024 * 1024);
                // Worked example: 1,610,612,736 bytes (1.5 GiB) plus 1,073,741,823 is
                // 2,684,354,559, and integer division by 1,073,741,824 gives 2. Exactly 1 GiB
                // gives 1, and 0 gives 0.
                return formatString("Cards_NeedMoreCaptureStorage_Text", gigs);
            })))
    ), new MessageContext(){{
        put("additionalNeededSpace", 0L);
    }}),

    CELEBRATE_LOCATION_BASED_UPLOADING("celebrate_location_based_uploading", new Message(
            Delivery.IN_APP, new CallableWithMessageContext<>((context) -> {
        // The cast Boolean is unboxed, so the flag must be non-null. True picks the celebrate
        // strings and false, the default, picks the confirm strings.
        if ((Boolean) context.get("hasUserSeenLocationBasedUploadingInfo")){
            return getString("Cards_CelebrateLocationBasedUpload_Title");
        }
        return getString("Cards_ConfirmLocationBasedUpload_Title");
    }), new CallableWithMessageContext<>((context) -> {
        if ((Boolean) context.get("hasUserSeenLocationBasedUploadingInfo")){
            return getString("Cards_CelebrateLocationBasedUpload_Text");
        }
        return getString("Cards_ConfirmLocationBasedUpload_Text");
    })
    ), new MessageContext(){{
        put("hasUserSeenLocationBasedUploadingInfo", false);
    }}),

    CELEBRATE_PHOTO_PERMISSION("celebrate_photo_permission", new Message(Delivery.IN_APP,
            getString("Cards_CelebratePhotosPermissions_Title"),
            getString("Cards_CelebratePhotosPermissions_TextPhone"))),
    
    ENABLE_IMPORT_FAVORITE_PHOTO("enable_import_favorite_photo", new Message(Delivery.IN_APP,
            getString("Cards_Import_FavoritedPhoto_Title"),
            getString("Cards_Import_FavoritedPhoto_DescriptionPhone"))),

    FIRST_FAVORITED_PHOTO("first_favorited_photo", new Message(Delivery.IN_APP,
            getString("Cards_FirstFavoritedPhoto_Title"),
            getString("Cards_FirstFavoritedPhoto_Description"))),

    ICLOUD_ISSUE("icloud_issue", new Message(Delivery.IN_APP,
            getString("Cards_iCloudIssue"),
            getString("Cards_iCloudIssueDescriptionPhone"))),
    
    /**
     * A Message built with a single string, as here and in UPLOAD_OLD, has no second text part.
     */
    NO_UPDATES("no_updates", new Message(Delivery.IN_APP,
            getString("Me_No_Updates"))),
    
    OPTIMIZE_UPLOAD_SPEED("optimize_upload_speed", new Message(Delivery.IN_APP,
            getString("Cards_IllustratedUploadTipHeader"),
            getString("Cards_IllustratedUploadTipDescriptionPhone"))),

    /**
     * The text is chosen from a tree of four tests. A null date picks the just-added keys, and any
     * other value picks the dated keys. One image picks the singular keys and ignores the user
     * count. A blank album picks the unnamed keys. A user count other than one picks the
     * multiple-users keys.
     */
    PHOTOS_ADDED_TO_ALBUM("photos_added_to_album", new Message(Delivery.IN_APP,
            new CallableWithMessageContext<>((context) -> {
                String album = context.get("album");
                String date = context.get("date");
                // Assigning to int unboxes the context value, so numImages and user_count must be
                // non-null Integers.
                int numImages = context.get("numImages");
                String users = context.get("users");
                int userCount = context.get("user_count");
                // Any count other than 1 counts as multiple, including the default of 0.
                boolean multipleUsers = userCount != 1;
                // Trimming means an album name made only of whitespace is treated as unnamed.
                // USERS_JOINED_ALBUM tests length alone, so there such a name counts as named.
                boolean unnamedAlbum = album.trim().length() == 0;
                // The default date is an empty string, so with the defaults the dated branch is
                // taken.
                if (date == null) {
                    // Worked example: album "  ", numImages 3, user_count 2 and a null date reach
                    // UserJustAddedToUnnamedAlbum_MultipleUsers, formatted with users and 3. A
                    // numImages of 0 also goes to the plural branch.
                    if (numImages == 1) {
                        if (unnamedAlbum) {
                            return formatString("Activity_Albums_UserJustAddedToUnnamedAlbum_Single", users);
                        } else {
                            return formatString("Activity_Albums_UserJustAddedToAlbum_Single", users, album);
                        }
                    } else {
                        if (unnamedAlbum) {
                            if (multipleUsers) {
                                return formatString("Activity_Albums_UserJustAddedToUnnamedAlbum_MultipleUsers", users, numImages);
                            } else {
                                return formatString("Activity_Albums_UserJustAddedToUnnamedAlbum", users, numImages);
                            }
                        } else {
                            if (multipleUsers) {
                                return formatString("Activity_Albums_UserJustAddedToAlbum_MultipleUsers", users, numImages, album);
                            } else {
                                return formatString("Activity_Albums_UserJustAddedToAlbum", users, numImages, album);
                            }
                        }
                    }
                } else {
                    if (numImages == 1) {
                        if (unnamedAlbum) {
                            return formatString("Activity_Albums_UserAddedToUnnamedAlbum_Single", users, date);
                        } else {
                            return formatString("Activity_Albums_UserAddedToAlbum_Single", users, album, date);
                        }
                    } else {
                        if (unnamedAlbum) {
                            if (multipleUsers) {
                                return formatString("Activity_Albums_UserAddedToUnnamedAlbum_MultipleUsers", users, numImages, date);
                            } else {
                                return formatString("Activity_Albums_UserAddedToUnnamedAlbum", users, numImages, date);
                            }
                        } else {
                            if (multipleUsers) {
                                return formatString("Activity_Albums_UserAddedToAlbum_MultipleUsers", users, numImages, album, date);
                            } else {
                                return formatString("Activity_Albums_UserAddedToAlbum", users, numImages, album, date);
                            }
                        }
                    }
                }
            })
        ), new MessageContext(){{
        put("album", "");
        put("date", "");
        put("numImages", 0);
        put("users", "");
        put("user_count", 0);
    }}),

    UPLOAD_FAILURE("upload_failure",
            new Message(Delivery.IN_APP, new CallableWithMessageContext<>((context) -> {
                Integer numberOfFiles = context.get("numberOfFiles");
                // Comparing an Integer with an int literal unboxes it, so this is a numeric test,
                // and a null value would throw. The default of 0 produces the formatted header
                // with the count 0.
                if (numberOfFiles == 1){
                    return getString("Activity_Failure_HeaderSingle");
                }
                return formatString("Activity_Failure_Header", numberOfFiles);
            })
            ), new MessageContext(){{put("numberOfFiles", 0);}}),
    
    UPLOAD_OLD("upload_old", new Message(Delivery.IN_APP,
            getString("Activity_CopyOld_DescriptionPhone"))),

    UPLOAD_TIP("upload_tip", new Message(Delivery.IN_APP,
                getString("Cards_UploadtipHeader"),
                getString("Cards_UploadtipDescriptionPhone"))),
    
    /**
     * Same decision shape as PHOTOS_ADDED_TO_ALBUM but without an image count. A null date selects
     * the just-joined keys, and the album and user-count tests pick among the rest.
     */
    USERS_JOINED_ALBUM("users_joined_album", new Message(Delivery.IN_APP,
            new CallableWithMessageContext<>((context) -> {
                String date = context.get("date");
                String album = context.get("album");
                String users = context.get("users");
                // The count is unboxed into an int, so user_count must be non-null. The default of
                // 0 is treated as multiple users.
                int userCount = context.get("user_count");

                boolean multipleUsers = userCount != 1;
                // The length is checked without trimming, so only a truly empty name selects the
                // unnamed-album keys.
                boolean unnamedAlbum = album.length() == 0;

                if (date == null) {
                    if (unnamedAlbum) {
                        if (multipleUsers) {
                            return formatString("Activity_Albums_UserJustJoinedUnnamedAlbum_MultipleUsers", users);
                        } else {
                            return formatString("Activity_Albums_UserJustJoinedUnnamedAlbum", users);
                        }
                    } else {
                        if (multipleUsers) {
                            return formatString("Activity_Albums_UserJustJoinedAlbum_MultipleUsers", users, album);
                        } else {
                            return formatString("Activity_Albums_UserJustJoinedAlbum", users, album);
                        }
                    }

                } else {
                    if (unnamedAlbum) {
                        if (multipleUsers) {
                            return formatString("Activity_Albums_UserJoinedUnnamedAlbum_MultipleUsers", users, date);
                        } else {
                            return formatString("Activity_Albums_UserJoinedUnnamedAlbum", users, date);
                        }
                    } else {
                        if (multipleUsers) {
                            return formatString("Activity_Albums_UserJoinedAlbum_MultipleUsers", users, album, date);
                        } else {
                            return formatString("Activity_Albums_UserJoinedAlbum", users, album, date);
                        }
                    }
                }
            })), new MessageContext(){{
        put("date", "");
        put("album", "");
        put("users", "");
        put("user_count", 0);
    }}),
    
    REVISIONS_ENABLED("revisions_enabled", new Message(Delivery.IN_APP,
                getString("Cards_RevisionsEnabledHeader"),
                getString("Cards_RevisionsEnabledDescription"))),
    
    TUTORIAL_DELETING_PHOTOS("tutorial_deleting_photos", new Message(Delivery.IN_APP,
            getString("PostLoginTutorial_Title_DeletingPhoto"),
            getString("PostLoginTutorial_Message_DeletingPhoto"))),

    TUTORIAL_FULL_RESOLUTION_BACKUP("tutorial_full_resolution_backup", new Message(Delivery.IN_APP,
            getString("PostLoginTutorial_Title_FullResolution"),
            getString("PostLoginTutorial_Message_FullResolution"))),

    TRY_FACIAL_GROUPING("try_facial_grouping", new Message(Delivery.IN_APP,
            getString("PostLogin_FacialGrouping_Heading"),
            getString("PostLogin_FacialGrouping_ShortSupportLine"))),

    /**
     * Title and body are taken from the context as they are, with no formatting. Only title is
     * given a default here.
     */
    NEW_COLLECTION("new_collection", new Message(Delivery.IN_APP,
            new CallableWithMessageContext<>(context -> context.get("title")),
            new CallableWithMessageContext<>(context -> context.get("body"))
            ), new MessageContext(){{
        put("title", "");
    }}),

    //System notifications
    IOS_BACKGROUNDED("ios_backgrounded", new Message(
            Delivery.NOTIFICATION, getString("IosNotification_Backgrounded_Title"),
            getString("IosNotification_Backgrounded_Body")), new MessageContext(){{
                // Notification entries store the channel name and a notification identifier in
                // their context beside the message text. Most use the capture.default channel and
                // an identifier from NotificationIdentifier.
                put("channel", "capture.default");
                put("identifier", NotificationIdentifier.IOS_BACKGROUND.identifier);
    }}),
    IOS_FORCE_QUIT("ios_force_quit", new Message(
            Delivery.NOTIFICATION, getString("IosNotification_ForceQuit_Title"),
            getString("IosNotification_ForceQuit_Body")), new MessageContext(){{
        put("channel", "capture.default");
        put("identifier", NotificationIdentifier.IOS_FORCE_QUIT.identifier);
    }}),
    IOS_LOCATION_BASED_UPLOAD("ios_location_based_upload", new Message(
            Delivery.NOTIFICATION, getString("IosNotification_LocationBasedUpload_Title"),
            getString("IosNotification_LocationBasedUpload_Body")), new MessageContext(){{
        put("channel", "capture.default");
        put("identifier", NotificationIdentifier.IOS_LOCATION_BASED_UPLOAD.identifier);
    }}),
    BACKGROUND_BACKUP("background_backup", new Message(
            Delivery.NOTIFICATION, getString("Notification_BackgroundBackupHeader"),
            getString("Notification_BackgroundBackupDescription")), new MessageContext(){{
        // This entry alone uses the photoUploads channel. Its identifier is computed by
        // NotificationProps.identifier from that channel string and two numeric arguments rather
        // than taken from NotificationIdentifier.
        put("channel", "capture.photoUploads");
        put("identifier", NotificationService.NotificationProps.identifier("capture.photoUploads", 0L, 5));
    }}),
    LOGGED_OUT("logged_out", new Message(
            Delivery.NOTIFICATION, getString("BackgroundNotification_LoggedOut_Title"),
            getString("BackgroundNotification_LoggedOut")), new MessageContext(){{
        put("channel", "capture.default");
        put("identifier", NotificationIdentifier.LOGOUT.identifier);
    }}),
    /**
     * The constant name differs from its identifier string, remaining_uploads. The context mixes
     * the uploadCount text value with the channel and identifier keys.
     */
    REMAINING_UPLOADS_NOTIFICATION("remaining_uploads", new Message(
            Delivery.NOTIFICATION, getString("Notification_RemainingUploadsHeader"),
            new CallableWithMessageContext<>((context) -> {
                // Unboxed into an int, so uploadCount must be non-null. The default of 0 formats
                // the description with a count of 0.
                int uploadCount = context.get("uploadCount");
                return formatString("Notification_RemainingUploadsDescription", uploadCount);
            })), new MessageContext(){{
        put("uploadCount", 0);
        put("channel", "capture.default");
        put("identifier", NotificationIdentifier.UPLOADS_REMAINING.identifier);
    }});

    /**
     * The string key of each constant, kept package-private. Each constant passes its own literal.
     */
    final String identifier;
    /**
     * Holds whatever setContext returns, so the stored Message is the one bound to this constant's
     * default context.
     */
    final Message message;

    Messages(String identifier, Message message, MessageContext messageContext) {
        this.identifier = identifier;
        // Binding happens once per constant during enum initialisation, so the default context is
        // in place before getMessage can be called.
        this.message = message.setContext(messageContext);
    }

    /**
     * Used by the fixed-text entries, which read no context keys and so get an empty
     * MessageContext.
     */
    Messages(String identifier, Message message) {
        this(identifier, message, new MessageContext());
    }

    /**
     * Returns the field itself, so every caller of a given constant receives the same Message
     * object.
     */
    public Message getMessage() { return message; }
}
