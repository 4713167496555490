/*
 * Declares what a client of the server can do: account and server info, albums addressed by job
 * id, files, comments, reactions, consents, storage purchases and uploads, along with the value
 * classes and exceptions those calls exchange. Listing calls such as getFiles, getChanges and
 * getDeletedFiles hand each item to an ItemHandler callback instead of returning a collection. The
 * value classes expose public final fields, and several reject null required arguments with
 * IllegalArgumentException; Change alone is mutable. Many calls declare ProtocolException or
 * IOException, and the upload failures BadChecksumException and SizeChangedException are
 * IOException subclasses.
 */
package capture.lib.serverapi;

import capture.lib.Checksum;
import capture.lib.ServiceProvider;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.objectstore.objects.CollectionObject;
import capture.lib.objectstore.objects.InstantsObject;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.sync.AbstractSyncer;
import capture.lib.util.async.CancellationToken;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface ApiClient {

    /**
     * This and the next exception are unchecked and carry no message, so callers tell them apart
     * only by type and need not declare them.
     */
    class MissingApiKeyException extends RuntimeException{}
    class MissingAuthTokenException extends RuntimeException{}
    /**
     * A checked IOException subtype with a message, so any catch of IOException around methods
     * such as uploadFile or downloadFile also catches it unless a narrower catch comes first.
     */
    class BadChecksumException extends IOException{
        public BadChecksumException(String msg){
            super(msg);
        }
    }
    /**
     * Unchecked, carrying only the message string it is built with.
     */
    class AlreadyProcessingException extends RuntimeException{
        public AlreadyProcessingException(String v){
            super(v);
        }
    }

    // Thrown when a request is rate limited
    class RateLimitedException extends RuntimeException{}

    /**
     * Immutable product description; the unit of period is not fixed here, and the values are only
     * passed through.
     */
    class PlayStoreProduct {
        public final String productId;
        public final int period;
        public final int gigaBytes;
        public PlayStoreProduct(String productId, int period, int gigaBytes) {
            this.productId = productId;
            this.period = period;
            this.gigaBytes = gigaBytes;
        }
    }

    /**
     * Return type of validatePlayStorePurchase; the grants list is kept by reference, so a caller
     * that later alters the list it passed in changes this result too.
     */
    class PurchaseResult {
        public final List<StorageGrant> grants;
        public final long newQuota;
        public PurchaseResult(List<StorageGrant> grants, long newQuota) {
            this.grants = grants;
            this.newQuota = newQuota;
        }
    }

    // Data class for a storage grant
    class StorageGrant {

        /**
         * grantSource is an int code passed through unchanged; gigaBytes is a long here, unlike
         * the int gigaBytes in PlayStoreProduct.
         */
        public final int grantSource;
        public final long gigaBytes;
        public final String productId;
        public final String transactionId;

        public StorageGrant(int grantSource, long gigaBytes, String productId, String transactionId) {
            this.grantSource = grantSource;
            this.gigaBytes = gigaBytes;
            this.productId = productId;
            this.transactionId = transactionId;
        }

        /**
         * Leaves productId and transactionId null, so code reading any StorageGrant must allow for
         * null in both.
         */
        public StorageGrant(int grantSource, long gigaBytes){
            this.grantSource = grantSource;
            this.gigaBytes = gigaBytes;
            this.productId = null;
            this.transactionId = null;
        }
    }

    boolean shouldUploadErrorLog();

    /**
     * Every field is a reference type and so may be null; camera values such as fNumber and
     * exposureTime stay unparsed strings, and the boxed Long and Double fields throw
     * NullPointerException if unboxed while null.
     */
    class Metadata {
        public final String focalLength;
        public final String fNumber;
        public final String exposureTime;
        public final String model;
        public final String make;
        public final String isoSpeedRatings;
        public final Long origWidth;
        public final Long origHeight;
        public final Double latitude;
        public final Double longitude;

        public Metadata(String focalLength, String fNumber, String exposureTime, String model, String make, String isoSpeedRatings, Long origWidth, Long origHeight, Double latitude, Double longitude) {
            this.focalLength = focalLength;
            this.fNumber = fNumber;
            this.exposureTime = exposureTime;
            this.model = model;
            this.make = make;
            this.isoSpeedRatings = isoSpeedRatings;
            this.origWidth = origWidth;
            this.origHeight = origHeight;
            this.latitude = latitude;
            this.longitude = longitude;
        }

    }

    /**
     * Pairs the user list with a lastUserUpdate value, the same kind of field JobEntry carries;
     * the list is stored as passed, not copied.
     */
    class Users {
        public final ArrayList<User> users;
        public final long lastUserUpdate;

        public Users(ArrayList<User> users, long lastUserUpdate) {
            this.users = users;
            this.lastUserUpdate = lastUserUpdate;

        }
    }

    class User {
        public final UUID userUuid;
        public final String name;
        public final boolean subscribed;
        public final String profilePhotoUrl;

        /**
         * Rejects a null userUuid or name with IllegalArgumentException before any field is set;
         * profilePhotoUrl is not checked and may be null.
         */
        public User(UUID userUuid, String name, boolean subscribed, String profilePhotoUrl) {
            if (userUuid == null) {
                throw new IllegalArgumentException("userUuid is null");
            }

            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            this.userUuid = userUuid;
            this.name = name;
            this.subscribed = subscribed;
            this.profilePhotoUrl = profilePhotoUrl;
        }
    }

    /**
     * Callback used by the listing methods; items arrive as Object, so each handler must check or
     * cast to the type the calling method delivers.
     */
    interface ItemHandler {
        void handleItem(Object obj);
    }

    /**
     * Fields are public and mutable with no constructor, so a new Change has every reference null
     * and both flags false; readers test which fields are set.
     */
    class Change {
        public Comment addedComment;
        public RemoteFile addedFile;
        public DeletedFile removedFile;
        public UUID removedComment;
        public Reaction addedReaction;
        public capture.lib.serverapi.ApiClient.FileProperties properties;
        public boolean jobEntryChanged;
        public boolean forceClientSync;
    }

    /**
     * Maps the integer group type to its name: 2 gives "live", 1 gives "burst", and any other
     * value, such as 0, throws RuntimeException, so callers must pass only those two values.
     */
    static String toGroupTypeString(int groupType) {
        switch (groupType) {
            case 2:
                return "live";
            case 1:
                return "burst";
            default:
                throw new RuntimeException("Trying to get group type for unknown type " + groupType);
        }
    }

    class FileProperties {
        public final UUID fileUuid;
        public final int groupType;
        public final UUID groupUuid;
        public final boolean isMaster;

        /**
         * Only fileUuid is required; groupUuid may be null, and groupType is not range-checked
         * here even though toGroupTypeString accepts only 1 and 2.
         */
        public FileProperties(UUID fileUuid, int groupType, UUID groupUuid, boolean isMaster) {
            if (fileUuid == null) {
                throw new IllegalArgumentException("fileUuid is null");
            }

            this.fileUuid = fileUuid;
            this.groupType = groupType;
            this.groupUuid = groupUuid;
            this.isMaster = isMaster;
        }
    }

    class Reaction {
        public final String type;
        public final UUID userUuid;
        public final UUID fileUuid;
        public final double timestamp;

        /**
         * Parameters take fileUuid before userUuid, the reverse of the field order, and both are
         * UUIDs, so swapping them compiles silently. type and fileUuid must be non-null; userUuid
         * may be null.
         */
        public Reaction(String type, UUID fileUuid, UUID userUuid, double timestamp) {
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }

            if (fileUuid == null) {
                throw new IllegalArgumentException("fileUuid is null");
            }

            this.type = type;
            this.fileUuid = fileUuid;
            this.userUuid = userUuid;
            this.timestamp = timestamp;
        }
    }

    class DeletedFile {
        public final UUID id;
        public final boolean isDir;

        public DeletedFile(UUID id, boolean isDir) {
            // A null id throws IllegalArgumentException before any field is set.
            if (id == null) {
                throw new IllegalArgumentException("id is null");
            }

            this.id = id;
            this.isDir = isDir;
        }
    }

    class Comment {
        public final UUID commentUuid;
        public final UUID userUuid;
        public final UUID fileUuid;
        public final String text;
        public final double timestamp;

        /**
         * Checks commentUuid, fileUuid and text in that order and throws IllegalArgumentException
         * on the first null; userUuid may be null. timestamp is a double, as in Reaction.
         */
        public Comment(UUID commentUuid, UUID userUuid, UUID fileUuid, String text, double timestamp) {
            if (commentUuid == null) {
                throw new IllegalArgumentException("commentUuid is null");
            }

            if (fileUuid == null) {
                throw new IllegalArgumentException("fileUuid is null");
            }

            if (text == null) {
                throw new IllegalArgumentException("text is null");
            }

            this.commentUuid = commentUuid;
            this.userUuid = userUuid;
            this.fileUuid = fileUuid;
            this.text = text;
            this.timestamp = timestamp;
        }
    }

    class UploadResponse {
        public final UUID fileId;
        public final int status;
        public final long newUsedSpace;
        public final List<UUID> revisions;

        /**
         * Short form: newUsedSpace becomes -1 and revisions an empty ImmutableList, so -1 means no
         * usage figure was given, and adding to revisions throws UnsupportedOperationException.
         */
        public UploadResponse(UUID fileId, int status) {
            this.fileId = fileId;
            this.status = status;
            newUsedSpace = -1;
            revisions = ImmutableList.of();
        }

        /**
         * Stores revisions as given, so unlike the short form it is null if the caller passes
         * null.
         */
        public UploadResponse(UUID fileId, int status, long newUsedSpace, List<UUID> revisions) {
            this.fileId = fileId;
            this.status = status;
            this.newUsedSpace = newUsedSpace;
            this.revisions = revisions;

        }
    }

    class JobEntry {
        public final UUID id;
        public final String name;
        public final double mtime;
        public final double ctime;
        public final int layout;
        public final int sortOrder;
        public final UUID owner;
        public final int type;
        public final int permissions;
        public final UUID coverId;
        public final String storedPassword;
        public final String appHost;
        public final String thumbHost;
        public final String videoHost;
        public final String downloadHost;
        public final String searchHost;
        public final long lastUpdate;
        public final long lastUserUpdate;

        /**
         * Arguments do not follow field order: owner, type and permissions come before layout and
         * sortOrder, and searchHost precedes downloadHost. Neighbouring parameters share types, so
         * a misordered call compiles without error.
         */
        public JobEntry(UUID id, String name, double mtime, double ctime, UUID owner, int type, int permissions, int layout, int sortOrder, UUID coverId, String storedPassword, String appHost, String thumbHost, String videoHost, String searchHost, String downloadHost, long lastUpdate, long lastUserUpdate) {
            this.id = id;
            this.name = name;
            this.mtime = mtime;
            this.ctime = ctime;
            this.owner = owner;
            this.type = type;
            this.permissions = permissions;
            this.layout = layout;
            this.sortOrder = sortOrder;
            this.coverId = coverId;
            this.storedPassword = storedPassword;
            this.appHost = appHost;
            this.thumbHost = thumbHost;
            this.videoHost = videoHost;
            this.searchHost = searchHost;
            this.downloadHost = downloadHost;
            this.lastUpdate = lastUpdate;
            this.lastUserUpdate = lastUserUpdate;
        }

        /**
         * Short form: layout 0, sortOrder -1, lastUpdate and lastUserUpdate -1, and owner,
         * coverId, storedPassword and all five host strings null, so readers of an entry built
         * here must handle null hosts.
         */
        public JobEntry(UUID id, String name, double mtime, double ctime, final int type, final int permissions) {
            this.id = id;
            this.name = name;
            this.mtime = mtime;
            this.ctime = ctime;
            this.layout = 0;
            this.sortOrder = -1;
            this.owner = null;
            this.type = type;
            this.permissions = permissions;
            this.coverId = null;
            this.storedPassword = null;
            this.appHost = null;
            this.thumbHost = null;
            this.videoHost = null;
            this.searchHost = null;
            this.downloadHost = null;
            this.lastUpdate = -1;
            this.lastUserUpdate = -1;
        }

        /**
         * Prints only the id and adds the name only when ServiceProvider.isDebugBuild() is true:
         * for a job named Trip a debug build gives "{job id:<uuid> name:Trip}", any other build
         * "{job id:<uuid>}".
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("{job id:");
            b.append(this.id);
            if (ServiceProvider.isDebugBuild()) {
                b.append(" name:");
                b.append(this.name);
            }
            b.append("}");
            return b.toString();
        }
    }

    class AccountInfo {
        public final UUID uuid;
        public final long usedSpace;
        public final long maxSpace;
        public final String name;
        public final String kissmetricsId;
        public final String loggedInAs;
        public final String username;
        public final String countryCode;
        public final boolean hasUnlimitedQuota;
        public final boolean filesDisabled;
        public final boolean notAnsweredConsents;
        public final String externalUrlsHash;
        /**
         * permittedServices, userGroups and serviceStatus are raw types, so element types are
         * unchecked and readers must cast entries.
         */
        public final Map permittedServices;
        public final List userGroups;
        public final boolean uploadErrorLogs;
        public final Map serviceStatus;
        public final String fullscreenMessagesHash;
        public final boolean userHasOrdenAccount;
        public final String ordenAccountLinkStatus;
        public final boolean isReadOnlyUser;

        /**
         * Twenty positional arguments, many of them adjacent Strings and booleans, so a misordered
         * call still compiles; keep callers in step with this order. The maps and list are stored
         * by reference.
         */
        public AccountInfo(UUID uuid, long usedSpace, long maxSpace, String name, String kissmetricsId, String loggedInAs,
                           String username, String countryCode, boolean hasUnlimitedQuota, boolean filesDisabled,
                           boolean notAnsweredConsents, final String externalUrlsHash,
                           final Map permittedServices, final List userGroups, boolean uploadErrorLogs,
                           Map serviceStatus, String fullscreenMessagesHash, boolean userHasOrdenAccount,
                           String ordenAccountLinkStatus, boolean isReadOnlyUser) {
            this.uuid = uuid;
            this.usedSpace = usedSpace;
            this.maxSpace = maxSpace;
            this.name = name;
            this.kissmetricsId = kissmetricsId;
            this.loggedInAs = loggedInAs;
            this.username = username;
            this.countryCode = countryCode;
            this.hasUnlimitedQuota = hasUnlimitedQuota;
            this.filesDisabled = filesDisabled;
            this.notAnsweredConsents = notAnsweredConsents;
            this.externalUrlsHash = externalUrlsHash;
            this.permittedServices = permittedServices;
            this.userGroups = userGroups;
            this.uploadErrorLogs = uploadErrorLogs;
            this.serviceStatus = serviceStatus;
            this.fullscreenMessagesHash = fullscreenMessagesHash;
            this.userHasOrdenAccount = userHasOrdenAccount;
            this.ordenAccountLinkStatus = ordenAccountLinkStatus;
            this.isReadOnlyUser = isReadOnlyUser;
        }
    }

    class ServerInfo {
        public final String serverName;
        public final String version;
        public final double currentTime;

        public ServerInfo(String serverName, String version, double currentTime) {
            this.serverName = serverName;
            this.version = version;
            this.currentTime = currentTime;
        }
    }

    AccountInfo getAccountInfo(boolean forceRefresh);

    ServerInfo getServerInfo();

    boolean isAuthenticated();

    boolean verifyAuth() throws IOException;

    String getUserProfilePhotoUrl(UUID targetUuid);

    String getShareUrl(UUID jobUuid) throws ProtocolException;

    /**
     * Both getFiles overloads deliver each file through fileHandler instead of returning a list;
     * the long they return is their only direct result.
     */
    long getFiles(UUID jobId, int pixelSize, ItemHandler fileHandler);

    long getFiles(UUID jobId, ItemHandler fileHandler);

    Users getUsers(UUID jobId);

    Metadata getMetadata(UUID jobId, UUID fileId);

    /**
     * Cancellation comes through token and progress through progressListener; BadChecksumException
     * and SizeChangedException are IOException subclasses, so they fit this throws clause without
     * being named.
     */
    UploadResponse uploadFile(InputStream inputStream, URL url, long size, long offset, CancellationToken token, boolean savePartialFileOnCancel, AbstractSyncer.OperationProgressListener progressListener) throws IOException;

    UploadResponse dedupUploadFile(UUID fileId, UploadUrlParams params) throws IOException;

    CollectionObject getCollection(URL url);

    /**
     * Takes the file's Checksum, as getAsyncUploadFileUrl does, and answers with an
     * AsyncUploadResponse holding a status string and a byte count.
     */
    AsyncUploadResponse getAsyncUploadStatus(UUID fileId, Checksum checksum, UploadUrlParams params) throws IOException;

    ServiceInfo getServiceInfo();

    void testCollections(UUID jobId) throws ProtocolException;

    void testCollectionsPushNotification(String message) throws ProtocolException;

    String getVideoUrl(UUID jobId, UUID fileId) throws IOException;

    InstantsObject getInstants(URL url) throws IOException;

    void postStats(byte[] stats) throws ProtocolException;

    void postErrorLog(String log) throws ProtocolException;

    void postProperties(UUID jobId, UUID fileId, int groupType, UUID groupId, boolean isMaster) throws ProtocolException;

    String postReactionToFile(String reaction, UUID jobId, UUID fileId) throws ProtocolException;

    void keepFiles(UUID jobId, List<UUID> authDelete) throws IOException;

    void keepAllFiles(UUID jobId) throws ProtocolException;

    void uploadTextFile(UUID jobId, String filename, String s) throws IOException;

    /**
     * Returns a raw ArrayList, so callers cast each element; getMonths and several other list
     * methods below are raw in the same way.
     */
    ArrayList getJobs();

    void clearMemoryEvents() throws ProtocolException;

    JobEntry getSpecialJob(int jobType);

    void deleteJob(UUID jobId) throws ProtocolException;

    UUID postCommentToFile(String text, UUID jobId, final UUID fileId, final double timestamp) throws IOException;

    void modifyCommentUnderFile(String text, UUID commentId, final UUID commenterId, final UUID jobId) throws IOException;

    void deleteCommentFromFile(UUID jobId, UUID fileId, UUID commentId) throws ProtocolException;

    List getMonths(UUID jobId);

    /**
     * The range is given as separate year and month ints at each end; matching files go to
     * fileHandler, and the long is the only direct result.
     */
    long getFilesInInterval(UUID jobId, int startYear, int startMonth, int endYear, int endMonth, ItemHandler fileHandler);

    void logout();

    /**
     * The throws clause names capture.lib.json.JsonParseException in full because the imported
     * JsonParseException is Jackson's. newToken is a StringBuilder, so the method can write text
     * back into the caller's buffer.
     */
    String loginPreflight(String email, String password, String token, UUID groupToken, String locale, StringBuilder newToken, Boolean enableTotp)
            throws capture.lib.json.JsonParseException, IOException;

    /**
     * Throws the same project JsonParseException as loginPreflight; requestIdOut is a
     * StringBuilder the method can fill for the caller, and the result is a raw HashMap.
     */
    HashMap loginPostflight(String pdServer, String oauthAuthCode, String oauthState, String codeVerifier, StringBuilder requestIdOut)
            throws capture.lib.json.JsonParseException, IOException;

    ArrayList getServiceMessages();

    void notifyServiceMessageReceived(UUID uuid, long timestamp) throws ProtocolException;

    void notifyServiceMessageSeen(UUID uuid, long timestamp) throws ProtocolException;

    /**
     * ServiceMessageConflictException extends Exception and is therefore checked, so callers must
     * catch or declare it.
     */
    void deleteServiceMessage(UUID uuid, long timestamp) throws ServiceMessageConflictException, HttpStatusException, ProtocolException;

    Map getServiceStatus();

    /**
     * Takes a user-group token rather than a job id and returns nothing; results come only through
     * deletedFileHandler.
     */
    void getDeletedFiles(UUID userGroupToken, ItemHandler deletedFileHandler);

    List getFullscreenMessages();

    void dismissFullscreenMessage(String messageId, String messageTemplate) throws ProtocolException;

    void testFullscreenMessage(FullScreenMessage.Template template, String msg) throws ProtocolException;

    String getFileUrl(UUID jobId, UUID fileId);

    byte[] getFileAtUrl(URL url);

    URL getUploadFileUrl(UUID jobId, UploadUrlParams params);

    byte[] getFileThumbnail(UUID jobUuid, UUID fileId, int pixelSize, int pixelSize2);

    String getThumbUrl(UUID jobId, UUID fileId, int pixelSize);

    List getStorageGrants();

    /**
     * Writes into localFile; the unit of timeout is not fixed here, and cancellation and progress
     * use the same token and listener types as uploadFile.
     */
    void downloadFile(URL url, File localFile, long timeout, CancellationToken cancellationToken, AbstractSyncer.OperationProgressListener progressListener) throws IOException;

    // Posts a list of events to the server and returns the server's response events.
    List postEvents(List events) throws ProtocolException;

    void postClientEvents(String clientId, List events) throws ProtocolException;

    void uploadRunIntervals(List eventIntervals, String gpsType) throws ProtocolException;

    List getPlayStoreProducts();

    /**
     * Returns the storage grants and the new quota together in one PurchaseResult.
     */
    PurchaseResult validatePlayStorePurchase(String signedData, String signature) throws ProtocolException;

    void subscribeToAlbum(UUID jobId) throws ProtocolException;

    void unsubscribeFromAlbum(UUID jobId) throws ProtocolException;

    void setAlbumName(UUID jobId, String name) throws ProtocolException;

    void leaveBetaGroup() throws ProtocolException;

    void joinBetaGroup() throws ProtocolException;

    byte[] getProfilePhotoThumbnail(String url) throws MalformedURLException;

    long deleteFile(UUID jobId, UUID fileId) throws ProtocolException;

    void updatePushToken(String token) throws ProtocolException;

    void testMemoryPushNotification() throws ProtocolException;

    void signupSearch() throws ProtocolException;

    void testMigrateConsents() throws ProtocolException;

    void setReadOnlyGrant() throws ProtocolException;

    void trySendPushNotificationFeedback(String event);

    List<RemoteVariable<?>> getRemoteVariables();

    HashMap getExternalUrls();

    Map getFallbackServiceStatus() throws HttpStatusException, MalformedURLException;

    void deleteReactionFromFile(UUID jobId, UUID fileId) throws ProtocolException;

    List<Reaction> getFavoriteReactions(UUID jobId) throws ProtocolException;

    void setTosReviewed()throws ProtocolException;

    /**
     * Throws Jackson's JsonParseException and StreamConstraintsException, both IOException
     * subtypes, so they are checked and a catch of IOException covers both.
     */
    List getCardSections() throws JsonParseException, StreamConstraintsException;

    void setProfileName(String name) throws ProtocolException;

    DataProtectionConsentValues getDataProtectionConsentValues();

    void setDataProtectionConsentValues(DataProtectionConsentValues values) throws ProtocolException;

    String getFeatureFlagsJson(String flag);

    /**
     * Consents the user is asked about; includeAnswered also returns those already answered.
     */
    ArrayList<Consent> getConsents(boolean includeAnswered);

    void updateConsent(Consent consent, boolean agreed) throws IOException, HttpStatusException;

    /**
     * Version of the terms of service waiting for the user's approval, or "" when none is.
     */
    String getTosVersion();

    /**
     * Takes a version string such as the one getTosVersion returns.
     */
    void approveTos(String version) throws ProtocolException;

    /**
     * Remote ids of timeline files the server suggests moving to coffer, files not viewed for
     * thresholdDays days.
     */
    List<UUID> getPhotoCleanupSuggestions(UUID jobId, double thresholdDays) throws ProtocolException;

    /**
     * Takes remote file ids such as those getPhotoCleanupSuggestions returns.
     */
    void sendFilesToCoffer(List<UUID> fileIds) throws IOException;

    /**
     * State of the link between this account and the coffer account, e.g. "established".
     */
    String getCofferLinkStatus();

    /**
     * Starts linking the coffer account; returns the token the coffer app takes in its deeplink.
     */
    String initiateCofferLink() throws ProtocolException;

    /**
     * Returns the request details as a raw HashMap; finalizeCofferLinkRequest takes the same jwt.
     */
    HashMap inspectCofferLinkRequest(String jwt) throws ProtocolException;

    void finalizeCofferLinkRequest(String jwt) throws ProtocolException;

    void unlinkCoffer() throws ProtocolException;

    // A consent as the server words it; id and expressionId name the consent and its wording
    class Consent {
        public final long id;
        public final long expressionId;
        public final String header;
        public final String description;
        public final boolean agreed;

        public Consent(long id, long expressionId, String header, String description, boolean agreed) {
            this.id = id;
            this.expressionId = expressionId;
            this.header = header;
            this.description = description;
            this.agreed = agreed;
        }

        /**
         * With id 3, expressionId 7, header "Photos" and agreed false this gives "Consent 3/7
         * (Photos): not agreed"; a null header prints as "null".
         */
        @Override
        public String toString() {
            return "Consent " + id + "/" + expressionId + " (" + header + "): " + (agreed ? "agreed" : "not agreed");
        }
    }

    class DataProtectionConsentValues {
        public final boolean isFacialRecognitionDeprecated;
        public final boolean facialRecognition;
        public final boolean helpUsImprove;
        public final boolean stayUpToDateEmail;
        public final boolean stayUpToDatePushNotification;
        public final boolean stayUpToDateSms;
        public final boolean faceGrouping;
        public final boolean advancedFilteringAndCategorization;

        /**
         * Eight positional booleans, so swapped arguments compile unnoticed; keep callers in this
         * order.
         */
        public DataProtectionConsentValues(boolean isFacialRecognitionDeprecated, boolean facialRecognition, boolean helpUsImprove, boolean stayUpToDateEmail, boolean stayUpToDatePushNotification, boolean stayUpToDateSms, boolean faceGrouping, boolean advancedFilteringAndCategorization) {
            this.isFacialRecognitionDeprecated = isFacialRecognitionDeprecated;
            this.facialRecognition = facialRecognition;
            this.helpUsImprove = helpUsImprove;
            this.stayUpToDateEmail = stayUpToDateEmail;
            this.stayUpToDatePushNotification = stayUpToDatePushNotification;
            this.stayUpToDateSms = stayUpToDateSms;
            this.faceGrouping = faceGrouping;
            this.advancedFilteringAndCategorization = advancedFilteringAndCategorization;
        }

        /**
         * One tab-indented line per flag: the deprecated flag prints true or false, every other
         * flag on or off.
         */
        @Override
        public String toString() {
            return "Data Protection Consent Values:" +
                    "\n\tfacial recognition deprecated: " + (isFacialRecognitionDeprecated ? "true" : "false") +
                    "\n\tfacial recognition: " + (facialRecognition ? "on" : "off") +
                    "\n\thelp us improve: " + (helpUsImprove ? "on" : "off") +
                    "\n\tstay up to date e-mail: " + (stayUpToDateEmail ? "on" : "off") +
                    "\n\tstay up to date push notification: " + (stayUpToDatePushNotification ? "on" : "off") +
                    "\n\tstay up to date SMS: " + (stayUpToDateSms ? "on" : "off") +
                    "\n\tface grouping: " + (faceGrouping ? "on" : "off") +
                    "\n\tadvanced filtering and categorization: " + (advancedFilteringAndCategorization ? "on" : "off");
        }
    }

    // Signals that a file's size differs from the size expected for the upload
    class SizeChangedException extends IOException {

        /**
         * Package-private, so code outside capture.lib.serverapi sees the two sizes only through
         * the message.
         */
        final long foundSize;
        final long expectedSize;

        /**
         * Takes the found size first but puts the expected size first in the message: (120, 100)
         * gives "expected file of size: 100; found file of size: 120".
         */
        public SizeChangedException(long foundSize, long expectedSize) {
            super("expected file of size: " + expectedSize + "; found file of size: " + foundSize);
            this.foundSize = foundSize;
            this.expectedSize = expectedSize;
        }
    }

    class ServiceMessageConflictException extends Exception {
        /**
         * Package-private, so only code in capture.lib.serverapi can create it. Only
         * e.statusMessage is kept, after the uuid; e is not attached as cause, so getCause()
         * returns null.
         */
        ServiceMessageConflictException(HttpStatusException e, UUID messageUuid) {
            super("Conflict while attempting to update message " + messageUuid + ":\n" + e.statusMessage);
        }
    }

    /**
     * Holds the flag and event sets that getShouldSendUserStatisticsEvents returns; whitelist and
     * blacklist are raw Sets stored by reference.
     */
    class AnalyticsConfig {
        public final boolean shouldSendUserStatisticsEvents;
        public final Set whitelist;
        public final Set blacklist;

        public AnalyticsConfig(boolean shouldSendUserStatsEvents, Set eventWhiteList, Set eventBlackList) {
            this.shouldSendUserStatisticsEvents = shouldSendUserStatsEvents;
            this.whitelist = eventWhiteList;
            this.blacklist = eventBlackList;
        }
    }

    class MonthInfo {
        public final int year;
        public final int month;
        public final int totalCount;
        public final int pictureCount;
        public final int videoCount;
        public final int screenshotCount;
        public final int documentCount;
        public final int otherCount;

        public MonthInfo(int year, int month, int pictureCount, int videoCount, int screenshotCount, int documentCount, int otherCount) {
            this.year = year;
            this.month = month;
            // totalCount is derived, not passed in: counts 10, 2, 1, 0 and 3 give 16. The sum uses
            // int arithmetic and wraps past Integer.MAX_VALUE.
            this.totalCount = pictureCount + videoCount + screenshotCount + documentCount + otherCount;
            this.pictureCount = pictureCount;
            this.videoCount = videoCount;
            this.screenshotCount = screenshotCount;
            this.documentCount = documentCount;
            this.otherCount = otherCount;
        }
    }

    /**
     * Throws the project's JsonParseException, as the login methods do, not Jackson's.
     */
    JobEntry getJobInfo(UUID jobId) throws capture.lib.json.JsonParseException, IOException;

    AnalyticsConfig getShouldSendUserStatisticsEvents();

    class AsyncUploadProgressStatus {
        public final String path;
        public final Checksum fileChecksum;
        public final long bytesReceived;
        public final String status;

        public AsyncUploadProgressStatus(final String path, final Checksum fileChecksum, final long bytesReceived, final String status) {
            this.path = path;
            this.fileChecksum = fileChecksum;
            this.bytesReceived = bytesReceived;
            this.status = status;
        }
    }

    class AsyncUploadResponse {
        public final String status;
        public final long bytesReceived;

        public AsyncUploadResponse(final String status, final long bytesReceived) {
            this.status = status;
            this.bytesReceived = bytesReceived;
        }
    }

    void setAlbumCover(UUID jobId, UUID coverId) throws ProtocolException;
    /**
     * Unlike getUploadFileUrl, this needs the file's Checksum and total size up front.
     */
    URL getAsyncUploadFileUrl(UUID jobId, Checksum checksum, long size, UploadUrlParams params);

    /**
     * Passes changes to handler starting from fromTimestamp; the long result is the method's only
     * direct output.
     */
    long getChanges(UUID jobId, long fromTimestamp, ItemHandler handler);

    /**
     * Splits its output across two handlers in one call: one receives changes, the other async
     * upload status items.
     */
    long getChangesAndAsyncUploadStatus(UUID jobId, long timestamp, ItemHandler changeHandler, ItemHandler asyncUploadHandler);

    void setAlbumPermissions(UUID jobId, int permissions) throws ProtocolException;

    void setAlbumDefaultLayout(UUID jobId, int layout) throws ProtocolException;

    void setAlbumDefaultSorting(UUID jobId, int sorting) throws ProtocolException;

    UUID createLogShare() throws ProtocolException;

    /**
     * Returns the new album as a JobEntry, which can be passed to
     * ApiClientFactory.createApiClient(JobEntry).
     */
    JobEntry createAlbum(String name, boolean makeCover, int sub, double capturedAt) throws ProtocolException;
}
