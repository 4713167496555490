/*
 * Stand-in for the photo service's backend (not the real service): the stored state of the
 * stand-in server. Accounts, tokens, jobs (timeline and albums), files, the one event serial,
 * the per-job change feeds, each job's instants, each account's collections, places and faces,
 * and the external URLs live in memory and
 * are written as JSON to <dataDir>/state.json; file contents are kept by SHA-1 in <dataDir>/blobs.
 */
package stubserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class Model {
    static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static final long DEFAULT_QUOTA = 5L * 1024 * 1024 * 1024;

    static final class State {
        long serial;
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, String> tokens = new LinkedHashMap<>();          // token -> account uuid
        Map<String, Job> jobs = new LinkedHashMap<>();
        TreeMap<String, Map<String, Object>> featureFlags = new TreeMap<>();
        TreeMap<String, Object> remoteVariables = new TreeMap<>();
        TreeMap<String, String> externalUrls = new TreeMap<>();     // name -> URL (/external_urls)
        Map<String, String> serviceStatus = new LinkedHashMap<>();
        List<Map<String, Object>> products = new ArrayList<>();
        String playPublicKey;                                          // store key that signs purchases
    }

    static final class Account {
        String uuid;
        String username;
        String name;
        long maxSpace = DEFAULT_QUOTA;
        boolean betaMember;
        boolean tosReviewed;
        boolean searchSignedUp;
        boolean readOnly;
        String pushToken;
        String defaultJob;
        String profileJob;
        String coverJob;
        Map<String, Boolean> consents = new LinkedHashMap<>();
        List<Map<String, Object>> grants = new ArrayList<>();
        List<Map<String, Object>> cardSections = new ArrayList<>();
        List<Map<String, Object>> fullScreenCards = new ArrayList<>();
        List<Map<String, Object>> serviceMessages = new ArrayList<>();
        Map<String, Collection> collections = new LinkedHashMap<>();
        List<Place> places = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
    }

    /** A collection of the account's files, answered at https://<host>/st/4/collections/<uuid>. */
    static final class Collection {
        String uuid;
        String title;
        String type;
        String themeColor;       // "rrggbb"
        String coverColor;
        List<String> photos = new ArrayList<>();
        List<String> highlights = new ArrayList<>();
        List<String> seen = new ArrayList<>();      // from "viewed_collection_image" client events
    }

    /** An instant of a job's files, answered at https://<host>/st/4/jobs/<job>/instants/<uuid>. */
    static final class Instant {
        String uuid;
        String title;
        List<String> photos = new ArrayList<>();
        List<String> seen = new ArrayList<>();      // from "viewed_memory_image" client events
    }

    /** A place (search location filter): an OpenStreetMap id and the files taken there. */
    static final class Place {
        String name;
        long osmid;
        List<String> files = new ArrayList<>();
    }

    /** A person (search face filter): a name, its center face id and the files it is in. */
    static final class Face {
        String name;
        String centerFace;
        List<String> files = new ArrayList<>();
    }

    static final class Job {
        String id;
        String owner;
        String type;             // default, story, share, profile, cover
        String name;
        long mtime;
        long ctime;
        int permissions;
        String coverId;
        String layout;
        String sortOrder;
        String shareUrl;
        long lastUpdate;
        long lastUserUpdate;
        Map<String, Boolean> users = new LinkedHashMap<>();      // user uuid -> subscribed
        Map<String, FileRec> files = new LinkedHashMap<>();
        List<Event> events = new ArrayList<>();
        Map<String, Partial> partials = new LinkedHashMap<>();   // async uploads by SHA-1
        Map<String, Instant> instants = new LinkedHashMap<>();
    }

    static final class FileRec {
        String id;
        String path;
        String checksum;
        long size;
        long mtime;
        long ctime;
        long timestamp;
        String userUuid;
        int width;
        int height;
        long duration;
        String fileType;
        String groupType;
        String groupId;
        boolean master;
        List<String> revisions = new ArrayList<>();
        boolean deleted;
        Map<String, Comment> comments = new LinkedHashMap<>();
        Map<String, Map<String, Object>> reactions = new LinkedHashMap<>();   // user -> {reaction, submitted}
    }

    static final class Comment {
        String uuid;
        String userUuid;
        String text;
        long ctime;
    }

    static final class Event {
        long serial;
        int type;
        String fileId;
        String userUuid;
        long timestamp;
        String commentUuid;
        String comment;
        String reaction;
        String groupType;
        String groupId;
        boolean master;
    }

    static final class Partial {
        String checksum;
        String path;
        long size;
        long received;
        Map<String, String> params = new LinkedHashMap<>();
    }

    final File dataDir;
    final File blobDir;
    State state = new State();

    Model(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.blobDir = new File(dataDir, "blobs");
        Files.createDirectories(blobDir.toPath());
        File stateFile = new File(dataDir, "state.json");
        if (stateFile.isFile()) {
            state = JSON.readValue(stateFile, State.class);
        }
        if (state.products.isEmpty()) {
            state.products.add(product("storage_100gb_yearly", "yearly", 100));
            state.products.add(product("storage_1tb_yearly", "yearly", 1000));
            state.products.add(product("storage_100gb_monthly", "monthly", 100));
        }
    }

    private static Map<String, Object> product(String id, String period, int sizeGb) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("period", period);
        p.put("size", sizeGb);
        return p;
    }

    void save() {
        try {
            File tmp = new File(dataDir, "state.json.tmp");
            JSON.writeValue(tmp, state);
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    long nextSerial() {
        return ++state.serial;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    Account account(String uuid) {
        return uuid == null ? null : state.accounts.get(uuid);
    }

    Account accountByName(String username) {
        for (Account a : state.accounts.values()) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    Account createAccount(String username) {
        Account a = new Account();
        a.uuid = newId();
        a.username = username;
        a.name = username;
        for (String k : new String[]{"facial_recognition", "help_us_improve", "stay_up_to_date__email",
                "stay_up_to_date__push_notification", "stay_up_to_date__sms"}) {
            a.consents.put(k, false);
        }
        state.accounts.put(a.uuid, a);
        a.defaultJob = createJob(a, "default", "Timeline", now(), 0).id;
        return a;
    }

    String issueToken(Account a) {
        String token = hex(random(24));
        state.tokens.put(token, a.uuid);
        return token;
    }

    Job createJob(Account owner, String type, String name, long mtime, int permissions) {
        Job j = new Job();
        j.id = newId();
        j.owner = owner.uuid;
        j.type = type;
        j.name = name;
        j.mtime = mtime;
        j.ctime = now();
        j.permissions = permissions;
        j.users.put(owner.uuid, true);
        j.lastUserUpdate = nextSerial();
        state.jobs.put(j.id, j);
        return j;
    }

    /** The owner, a member, or anyone for a published album. */
    boolean canRead(Job j, Account a) {
        return a != null && (j.owner.equals(a.uuid) || j.users.containsKey(a.uuid) || j.shareUrl != null);
    }

    Event addEvent(Job job, int type, FileRec f, String userUuid) {
        Event e = new Event();
        e.serial = nextSerial();
        e.type = type;
        e.fileId = f == null ? null : f.id;
        e.userUuid = userUuid;
        e.timestamp = now();
        job.events.add(e);
        job.lastUpdate = e.serial;
        return e;
    }

    /** Bytes the account uses: each distinct content once, over the files in jobs it owns. */
    long usedSpace(Account a) {
        Set<String> seen = new HashSet<>();
        long used = 0;
        for (Job j : state.jobs.values()) {
            if (!a.uuid.equals(j.owner)) {
                continue;
            }
            for (FileRec f : j.files.values()) {
                if (!f.deleted && seen.add(f.checksum)) {
                    used += f.size;
                }
            }
        }
        return used;
    }

    boolean holdsContent(Account a, String checksum) {
        for (Job j : state.jobs.values()) {
            if (a.uuid.equals(j.owner)) {
                for (FileRec f : j.files.values()) {
                    if (!f.deleted && f.checksum.equals(checksum)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The account's live file with this uuid in any job it owns, or null. */
    FileRec liveFileById(Account a, String id) {
        for (Job j : state.jobs.values()) {
            FileRec f = a.uuid.equals(j.owner) ? j.files.get(id) : null;
            if (f != null && !f.deleted) {
                return f;
            }
        }
        return null;
    }

    FileRec liveFile(Job j, String checksum) {
        for (FileRec f : j.files.values()) {
            if (!f.deleted && checksum.equals(f.checksum)) {
                return f;
            }
        }
        return null;
    }

    FileRec deletedFile(Job j, String checksum) {
        for (FileRec f : j.files.values()) {
            if (f.deleted && checksum.equals(f.checksum)) {
                return f;
            }
        }
        return null;
    }

    File blob(String checksum) {
        return new File(blobDir, checksum);
    }

    boolean hasBlob(String checksum) {
        return checksum != null && blob(checksum).isFile();
    }

    void putBlob(String checksum, byte[] data) throws IOException {
        File f = blob(checksum);
        if (!f.isFile()) {
            File tmp = new File(blobDir, checksum + ".tmp");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    byte[] readBlob(String checksum) throws IOException {
        return Files.readAllBytes(blob(checksum).toPath());
    }

    static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new java.security.SecureRandom().nextBytes(b);
        return b;
    }
}
