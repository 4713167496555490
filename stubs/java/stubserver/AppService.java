/*
 * Stand-in for the photo service's backend (not the real service): the app-host calls under
 * /st/4 (account, configuration, jobs and albums, files, uploads and dedup, change feeds,
 * comments and reactions, cards and messages, collections and instants, in-app purchase). Answers are computed
 * from the state in Model.
 */
package stubserver;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class AppService {
    private static final long GIGABYTE = 1024L * 1024 * 1024;
    /**
     * Permission flags in bit order: the flag at index i sets bit 1 << i, so comments is 1,
     * uploads 2, reactions 4, sharing 8, anonymous access 16 and discovery 32. requireAllowed and
     * the subscribe check test these bits.
     */
    private static final String[] ALLOW = {"allow_comments", "allow_uploads", "allow_reactions",
            "allow_sharing", "allow_anonymous_access", "allow_discovery"};

    private final Model model;
    private final MediaService media;
    /**
     * The host name goes into every URL this class hands out: share links, collections, instants
     * and profile pictures.
     */
    private final String host;

    AppService(Model model, MediaService media, String host) {
        this.model = model;
        this.media = media;
        this.host = host;
    }

    /**
     * Splits the path without its leading slash, so "/jobs/abc/files" gives ["jobs", "abc",
     * "files"]. String.split drops trailing empty parts, so "/jobs/" gives just ["jobs"].
     */
    Resp handle(Req req, String path, StubServer server) throws Exception {
        String[] s = path.substring(1).split("/");
        String m = req.method;
        // Calls that work without a sign-in.
        switch (path) {
            case "/server_info": {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("server_name", "capture-stand-in");
                out.put("version", "4");
                // Seconds since the epoch, with the milliseconds as a fraction, e.g.
                // 1700000000.123.
                out.put("current_time", System.currentTimeMillis() / 1000.0);
                return Resp.json(out);
            }
            case "/service_status":
                // The status map is copied, shallowly, while the model's lock is held.
                synchronized (model) {
                    return Resp.json(new LinkedHashMap<>(model.state.serviceStatus));
                }
            case "/feature_flags":
                synchronized (model) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("flags", model.state.featureFlags);
                    return Resp.json(out);
                }
            case "/should_send_user_statistics_events": {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("should_send_user_statistics_events", false);
                out.put("whitelist", new ArrayList<>());
                out.put("blacklist", new ArrayList<>());
                return Resp.json(out);
            }
            case "/verify_auth": {
                // The answer is fixed. Reaching it depends only on server.auth(req, false)
                // returning rather than throwing.
                server.auth(req, false);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("message", "valid_user_auth");
                return Resp.json(out);
            }
            default:
                break;
        }
        // Every other call needs an account. Routing and the save run under the model's lock, so
        // calls change the state one at a time.
        Model.Account a = server.auth(req, false);
        synchronized (model) {
            Resp r = route(req, s, m, a);
            // Only non-GET calls are written to disk. A call that throws skips the save, because
            // the exception leaves before this line.
            if (!m.equals("GET")) {
                model.save();
            }
            return r;
        }
    }

    /**
     * p1 is the second segment or null: "service_message/seen" gives p1 "seen", and "cards" gives
     * null.
     */
    private Resp route(Req req, String[] s, String m, Model.Account a) throws Exception {
        String p0 = s[0];
        String p1 = s.length > 1 ? s[1] : null;
        switch (p0) {
            case "account_info":
                return Resp.json(accountInfo(a));
            case "logout":
                // Removes the token this request came with; the account itself is unchanged.
                model.state.tokens.remove(req.token());
                return Resp.empty();
            case "remote_vars": {
                List<Object> vars = new ArrayList<>();
                for (Map.Entry<String, Object> e : model.state.remoteVariables.entrySet()) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("name", e.getKey());
                    v.put("value", e.getValue());
                    vars.add(v);
                }
                return Resp.json(Map.of("variables", vars));
            }
            case "external_urls":
                return Resp.json(externalUrls());
            case "data_protection":
                // POST stores consents; any other method lists them.
                if (m.equals("POST")) {
                    Map<String, Object> body = jsonBody(req);
                    for (Map.Entry<String, Object> e : body.entrySet()) {
                        // A value counts as consent when it is Boolean true or prints as "1" or
                        // "true". So 1, "1" and true all give true, while "yes", 0 or null give
                        // false.
                        a.consents.put(e.getKey(), Boolean.TRUE.equals(e.getValue())
                                || "1".equals(String.valueOf(e.getValue())) || "true".equals(String.valueOf(e.getValue())));
                    }
                    return Resp.empty();
                }
                return Resp.json(Map.of("data", a.consents));
            case "set_tos_reviewed":
                a.tosReviewed = true;
                return Resp.empty();
            case "name": {
                String name = req.require("name").trim();
                if (name.isEmpty()) {
                    throw new HttpError(400, "empty name");
                }
                a.name = name;
                // A rename bumps lastUserUpdate on each job whose users map lists the account,
                // subscribed or not. Clients comparing last_user_update then see the users list as
                // changed.
                for (Model.Job j : model.state.jobs.values()) {
                    if (j.users.containsKey(a.uuid)) {
                        j.lastUserUpdate = model.nextSerial();
                    }
                }
                return Resp.empty();
            }
            case "user_groups":
                // PUT joins the beta group; any other method on this call leaves it.
                a.betaMember = m.equals("PUT");
                return Resp.empty();
            case "search":
                a.searchSignedUp = true;
                return Resp.empty();
            case "update_push_token":
                a.pushToken = req.require("push_token");
                return Resp.empty();
            case "client_event":
                return clientEvent(req, m, a, p1);
            case "collections":
                return Resp.json(collection(a, a.collections.get(p1)));
            case "test":
                // Only POST test/jobs/<job>/memory_collections/<type> is served; other "test"
                // paths fall through to 404. Because split drops trailing empty parts, the type
                // segment s[4] is never empty here.
                if (s.length == 5 && p1.equals("jobs") && s[3].equals("memory_collections") && m.equals("POST")) {
                    return testCollection(a, model.state.jobs.get(s[2]), s[4]);
                }
                break;
            case "push_notification_feedback":
            case "client_stats":
            case "run_time_statistics":
                return Resp.empty();
            case "user_statistics_events": {
                List<Object> ids = new ArrayList<>();
                Object events = jsonBody(req).get("events");
                if (events instanceof List) {
                    for (Object ignored : (List<?>) events) {
                        // Makes one fresh id per event in the body, in order, and keeps nothing
                        // else. A body without an events list gives an empty list.
                        ids.add(Model.newId());
                    }
                }
                return Resp.json(Map.of("data", Map.of("event_ids", ids)));
            }
            case "user":
                if ("should_upload_error_logs".equals(p1)) {
                    return Resp.json(Map.of("result", "no"));
                }
                if ("error_log".equals(p1)) {
                    // Writes the raw body to error_log_<uuid>.txt in the model's data folder,
                    // replacing an earlier log of the same account.
                    java.nio.file.Files.write(new java.io.File(model.dataDir, "error_log_" + a.uuid + ".txt").toPath(), req.body);
                    return Resp.empty();
                }
                break;
            case "user_grants":
                return Resp.json(Map.of("result", Map.of("grants", grants(a))));
            case "android_store_products":
                return Resp.json(Map.of("result", model.state.products));
            case "android_validate_purchase":
                return validatePurchase(req, a);
            case "cards":
                return Resp.json(Map.of("card_sections", a.cardSections));
            case "full_screen_cards":
                if (p1 == null) {
                    return Resp.json(Map.of("data", a.fullScreenCards));
                }
                // Any method with a card id removes the matching card, comparing ids as text. No
                // match gives 404.
                if (!a.fullScreenCards.removeIf(c -> p1.equals(String.valueOf(c.get("card_id"))))) {
                    throw new HttpError(404, "no such card");
                }
                return Resp.empty();
            case "service_message":
                return serviceMessage(req, a, p1);
            case "profile_album":
            case "cover_album":
                // Both calls share specialJob and differ only in which of the account's two job
                // ids is used.
                return specialJob(a, p0.equals("profile_album") ? "profile" : "cover");
            case "jobs":
                return jobs(req, s, m, a);
            default:
                break;
        }
        // Any path not matched ends here with 404 naming the path, including the "test" and "user"
        // paths that break out of the switch.
        throw new HttpError(404, "no such call: " + String.join("/", s));
    }

    // ---- account ----

    private Map<String, Object> accountInfo(Model.Account a) {
        // The account summary the client reads at start-up. Quota values are in bytes.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", a.uuid);
        out.put("used_space", model.usedSpace(a));
        out.put("max_space", a.maxSpace);
        out.put("name", a.name);
        out.put("kissmetrics_id", a.uuid);
        out.put("logged_in_as", a.username);
        out.put("username", a.username);
        out.put("country_code", "NO");
        out.put("has_unlimited_quota", 0);
        out.put("files_disabled", false);
        // These hashes let the client tell when the external URLs or the full-screen cards
        // changed. Each is Model.sha1 over the JSON bytes of the current value.
        out.put("external_urls_hash", hash(externalUrls()));
        out.put("permitted_services", Map.of("analytics", "0"));
        Map<String, Object> beta = new LinkedHashMap<>();
        beta.put("name", "beta");
        beta.put("is_member", a.betaMember);
        out.put("user_groups", List.of(beta));
        out.put("full_screen_card_hash", hash(a.fullScreenCards));
        out.put("user_has_orden_account", false);
        out.put("is_read_only_user", a.readOnly);
        return out;
    }

    private Map<String, String> externalUrls() {
        return model.state.externalUrls;
    }

    private static String hash(Object o) {
        try {
            // An IOException from writing JSON to bytes is wrapped, so callers need not declare a
            // checked exception.
            return Model.sha1(Model.JSON.writeValueAsBytes(o));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The grants, sized in gigabytes as the client reads them: the purchases and the rest of the quota. */
    private List<Map<String, Object>> grants(Model.Account a) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> base = new LinkedHashMap<>();
        long purchased = 0;
        for (Map<String, Object> grant : a.grants) {
            purchased += ((Number) grant.get("size")).longValue();
        }
        // The first grant is what remains of the quota after the purchases. For example, maxSpace
        // of 15 GiB with one purchased grant of 5 gives a base of 10. The division keeps whole
        // gigabytes, so a quota of 15.5 GiB counts as 15.
        base.put("size", a.maxSpace / GIGABYTE - purchased);
        base.put("source", "capture");
        out.add(base);
        out.addAll(a.grants);
        return out;
    }

    /** Only a purchase signed with the store's key (state.playPublicKey, base64 X.509) counts; none is set by default. */
    private Resp validatePurchase(Req req, Model.Account a) throws Exception {
        // The receipt is the JSON body. Its productId picks the product, and the same raw body
        // bytes are what the signature must cover.
        Map<String, Object> receipt = jsonBody(req);
        String productId = String.valueOf(receipt.get("productId"));
        Map<String, Object> product = null;
        // The last product with a matching id wins. An unknown id leaves product null, and the
        // purchase then fails.
        for (Map<String, Object> p : model.state.products) {
            if (productId.equals(p.get("id"))) {
                product = p;
            }
        }
        String key = model.state.playPublicKey;
        String sig = req.param("signature");
        boolean valid = false;
        // Without a product, a stored key or a signature param, valid stays false and the call
        // answers 400. So product is non-null past the check below.
        if (product != null && key != null && sig != null) {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature v = Signature.getInstance("SHA1withRSA");
            v.initVerify(pk);
            v.update(req.body);
            // The signature is read as URL-safe base64 after mapping '+' to '-' and '/' to '_', so
            // standard and URL-safe encodings decode the same.
            valid = v.verify(Base64.getUrlDecoder().decode(sig.replace('+', '-').replace('/', '_')));
        }
        if (!valid) {
            throw new HttpError(400, "PurchaseNotValid: the purchase could not be verified");
        }
        Map<String, Object> grant = new LinkedHashMap<>();
        // The size is in whole gigabytes, as grants() sums them. maxSpace grows by size ×
        // GIGABYTE, so a size of 5 adds 5,368,709,120 bytes.
        grant.put("size", ((Number) product.get("size")).longValue());
        grant.put("source", "android");
        grant.put("android_product_id", productId);
        grant.put("android_order_id", String.valueOf(receipt.get("orderId")));
        a.grants.add(grant);
        a.maxSpace += (long) grant.get("size") * GIGABYTE;
        Map<String, Object> result = new LinkedHashMap<>();
        // The grant is appended and the quota raised before the answer is built, so active_grants
        // and quota already include this purchase.
        result.put("active_grants", grants(a));
        result.put("quota", a.maxSpace);
        return Resp.json(Map.of("result", result));
    }

    private Resp serviceMessage(Req req, Model.Account a, String action) {
        if (action == null) {
            // With no action the account's messages are listed. Otherwise the message named by
            // message_uuid is updated, and message_generation defaults to 0.
            return Resp.json(Map.of("messages", a.serviceMessages));
        }
        String uuid = req.require("message_uuid");
        long generation = req.longParam("message_generation", 0);
        for (Iterator<Map<String, Object>> it = a.serviceMessages.iterator(); it.hasNext(); ) {
            Map<String, Object> msg = it.next();
            if (!uuid.equals(String.valueOf(msg.get("uuid")))) {
                continue;
            }
            // A message without a generation counts as generation 0.
            long current = ((Number) msg.getOrDefault("generation", 0)).longValue();
            switch (action) {
                // seen and received only record the generation the client reports, whatever its
                // value.
                case "seen":
                    msg.put("seen_generation", generation);
                    return Resp.empty();
                case "received":
                    msg.put("received_generation", generation);
                    return Resp.empty();
                case "dismissed":
                    // Dismissal must name the current generation. A message at generation 3
                    // dismissed with 2 gives 409, so a message that changed since the client read
                    // it stays.
                    if (generation != current) {
                        throw new HttpError(409, "message changed");
                    }
                    it.remove();
                    return Resp.empty();
                // An unknown action is reported only for an existing message. With no match the
                // loop ends and the answer is "no such message".
                default:
                    throw new HttpError(404, "no such call");
            }
        }
        throw new HttpError(404, "no such message");
    }

    // ---- collections ----

    /** Stores a collection of the account's files with a card that opens it; returns its URL. */
    String addCollection(Model.Account a, String title, String type, List<String> photos, List<String> highlights) {
        Model.Collection c = new Model.Collection();
        c.uuid = Model.newId();
        c.title = title;
        c.type = type;
        c.themeColor = "ffffff";
        c.coverColor = "8a0b0b";
        c.photos.addAll(photos);
        c.highlights.addAll(highlights);
        a.collections.put(c.uuid, c);
        // The URL points back at the "collections" call of route, whose second segment is this
        // uuid.
        String url = "https://" + host + "/st/4/collections/" + c.uuid;
        Map<String, Object> section = null;
        // The last section titled "Collections" takes the card. If none exists, one is created
        // once, shown as a swimlane with an empty card list.
        for (Map<String, Object> sec : a.cardSections) {
            if ("Collections".equals(sec.get("section_title"))) {
                section = sec;
            }
        }
        if (section == null) {
            section = new LinkedHashMap<>();
            section.put("section_title", "Collections");
            section.put("show_as_swimlane", true);
            section.put("cards", new ArrayList<>());
            a.cardSections.add(section);
        }
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("title", title);
        card.put("action_text", "Open");
        // The collection URL is URL-encoded as the url query value of the app link.
        card.put("action_url", "capture-app://collections?url=" + java.net.URLEncoder.encode(url, StandardCharsets.UTF_8));
        card.put("theme", "background_image");
        card.put("cover_color", c.coverColor);
        card.put("seen", false);
        @SuppressWarnings("unchecked")
        List<Object> cards = (List<Object>) section.get("cards");
        // Cards are appended, so the newest collection comes last in its section.
        cards.add(card);
        return url;
    }

    /** The collection as CollectionObject.Builder reads it, over the files the account still holds. */
    private Map<String, Object> collection(Model.Account a, Model.Collection c) {
        if (c == null) {
            throw new HttpError(404, "no such collection");
        }
        List<String> photos = new ArrayList<>();
        // Keeps ids that still name a live file of the account, in stored order and without
        // duplicates, so a deleted photo drops out of every list below.
        for (String id : c.photos) {
            if (model.liveFileById(a, id) != null && !photos.contains(id)) {
                photos.add(id);
            }
        }
        List<String> highlights = new ArrayList<>();
        for (String id : c.highlights) {
            // Highlights are limited to the photos kept above.
            if (photos.contains(id)) {
                highlights.add(id);
            }
        }
        List<String> seen = new ArrayList<>();
        List<String> unseen = new ArrayList<>();
        // Each kept photo goes to seen or unseen according to c.seen, which clientEvent fills.
        for (String id : photos) {
            (c.seen.contains(id) ? seen : unseen).add(id);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("collection_uuid", c.uuid);
        out.put("title", c.title);
        // One photo gives "1 photo"; 0 gives "0 photos".
        out.put("subtitle", photos.size() == 1 ? "1 photo" : photos.size() + " photos");
        out.put("collection_type", c.type);
        // The card that announces the collection in the app's card list.
        out.put("updates_card_title", c.title);
        out.put("updates_card_body", out.get("subtitle"));
        out.put("theme_color", c.themeColor);
        out.put("cover_color", c.coverColor);
        out.put("photos", photos);
        // For example, photos [A, B, C] with A viewed give seen [A] and unseen [B, C]. Then
        // unseen_photo_index is 1 and updates_card is [B, C].
        out.put("seen_photos", seen);
        out.put("highlights", highlights);
        // The first photo not viewed yet (0 when all or none were viewed).
        out.put("unseen_photo_index", seen.isEmpty() || unseen.isEmpty() ? 0 : photos.indexOf(unseen.get(0)));
        // Once the collection was viewed, the photos added since then make its update.
        out.put("updates_card", seen.isEmpty() ? new ArrayList<>() : unseen);
        return out;
    }

    /** ApiClient.testCollections: a collection of the job's live pictures, oldest first. */
    private Resp testCollection(Model.Account a, Model.Job j, String type) {
        if (j == null) {
            throw new HttpError(404, "no such job");
        }
        // Only the job's owner may build a collection from it.
        requireOwner(j, a);
        List<Model.FileRec> files = new ArrayList<>();
        for (Model.FileRec f : j.files.values()) {
            // Only live files of type "picture" count. They are ordered by timestamp, which store
            // sets to the upload time, not the capture time.
            if (!f.deleted && "picture".equals(f.fileType)) {
                files.add(f);
            }
        }
        files.sort((x, y) -> Long.compare(x.timestamp, y.timestamp));
        List<String> photos = new ArrayList<>();
        for (Model.FileRec f : files) {
            photos.add(f.id);
        }
        // "best_of_year" becomes "Best of year": the first letter is upper-cased and underscores
        // become spaces.
        String title = Character.toUpperCase(type.charAt(0)) + type.substring(1).replace('_', ' ');
        // The first three photos, or fewer, become the highlights. The answer is 201 with the new
        // URL.
        String url = addCollection(a, title, type, photos, photos.subList(0, Math.min(3, photos.size())));
        return Resp.json(201, Map.of("url", url));
    }

    /** Stores an instant of the job's files; returns its URL on the app host. */
    String addInstants(Model.Job j, String title, List<String> photos) {
        Model.Instant instant = new Model.Instant();
        instant.uuid = Model.newId();
        instant.title = title;
        instant.photos.addAll(photos);
        j.instants.put(instant.uuid, instant);
        // This URL is served by the jobs "instants" call, with the instant uuid as the fourth
        // segment.
        return "https://" + host + "/st/4/jobs/" + j.id + "/instants/" + instant.uuid;
    }

    /** The instant as InstantsObject.Builder reads it, over the job's live files. */
    private Map<String, Object> instants(Model.Job j, Model.Instant instant) {
        if (instant == null) {
            throw new HttpError(404, "no such instant");
        }
        List<String> photos = new ArrayList<>();
        // Keeps ids of files still in the job and not deleted. seen is then filtered to those,
        // keeping the order in which the views came.
        for (String id : instant.photos) {
            Model.FileRec f = j.files.get(id);
            if (f != null && !f.deleted) {
                photos.add(id);
            }
        }
        List<String> seen = new ArrayList<>(instant.seen);
        seen.retainAll(photos);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", instant.title);
        out.put("subtitle", photos.size() == 1 ? "1 photo" : photos.size() + " photos");
        out.put("photos", photos);
        out.put("seen_photos", seen);
        return out;
    }

    /** Records "viewed_memory_image" (instants) and "viewed_collection_image" events; DELETE memory_deletion forgets them. */
    private Resp clientEvent(Req req, String m, Model.Account a, String p1) {
        // DELETE memory_deletion clears the seen lists of all the account's collections and of the
        // instants in jobs it owns. Instants in shared jobs keep theirs.
        if (m.equals("DELETE") && "memory_deletion".equals(p1)) {
            for (Model.Collection c : a.collections.values()) {
                c.seen.clear();
            }
            for (Model.Job j : model.state.jobs.values()) {
                for (Model.Instant instant : j.instants.values()) {
                    if (j.owner.equals(a.uuid)) {
                        instant.seen.clear();
                    }
                }
            }
            return Resp.empty();
        }
        // Events that are not maps, lack a data map or carry another event_type are skipped. An
        // empty body gives no events.
        Object events = jsonBody(req).get("events");
        if (events instanceof List) {
            for (Object e : (List<?>) events) {
                Object data = e instanceof Map ? ((Map<?, ?>) e).get("data") : null;
                if (data instanceof Map && "viewed_memory_image".equals(((Map<?, ?>) e).get("event_type"))) {
                    String file = String.valueOf(((Map<?, ?>) data).get("uuid"));
                    for (Model.Job j : model.state.jobs.values()) {
                        for (Model.Instant instant : j.instants.values()) {
                            // The view is recorded on every instant holding the file, in any job
                            // the account can read. seen is one list per instant, shared by all
                            // its viewers, and a file is added only once.
                            if (model.canRead(j, a) && instant.photos.contains(file) && !instant.seen.contains(file)) {
                                instant.seen.add(file);
                            }
                        }
                    }
                }
                if (data instanceof Map && "viewed_collection_image".equals(((Map<?, ?>) e).get("event_type"))) {
                    // Collection views reach only the account's own collections. An unknown
                    // collection_uuid, or a file not in the collection, is ignored.
                    Model.Collection c = a.collections.get(String.valueOf(((Map<?, ?>) data).get("collection_uuid")));
                    String file = String.valueOf(((Map<?, ?>) data).get("uuid"));
                    if (c != null && c.photos.contains(file) && !c.seen.contains(file)) {
                        c.seen.add(file);
                    }
                }
            }
        }
        return Resp.empty();
    }

    // ---- jobs ----

    private Resp jobs(Req req, String[] s, String m, Model.Account a) throws Exception {
        // /jobs alone: POST creates a job. Any other method lists the jobs the account owns or is
        // subscribed to, where subscribed means a users value of true. An unsubscribed entry is
        // false and is left out.
        if (s.length == 1) {
            if (m.equals("POST")) {
                return createJob(req, a);
            }
            List<Object> out = new ArrayList<>();
            for (Model.Job j : model.state.jobs.values()) {
                if (j.owner.equals(a.uuid) || Boolean.TRUE.equals(j.users.get(a.uuid))) {
                    out.add(jobEntry(j));
                }
            }
            return Resp.json(out);
        }
        // /jobs/default gives the short entry of the account's default job, the timeline.
        if (s[1].equals("default") && s.length == 2) {
            return Resp.json(shortEntry(model.state.jobs.get(a.defaultJob)));
        }
        Model.Job j = model.state.jobs.get(s[1]);
        if (j == null) {
            throw new HttpError(404, "no such job");
        }
        // op is the third segment and arg the fourth. For example, /jobs/J/files_by_id/F/comments
        // gives op "files_by_id" and arg "F".
        String op = s.length > 2 ? s[2] : "";
        String arg = s.length > 3 ? s[3] : null;
        boolean owner = j.owner.equals(a.uuid);
        switch (op) {
            case "":
                // /jobs/<id> alone serves only DELETE; other methods break to 404.
                if (!m.equals("DELETE")) {
                    break;
                }
                requireOwner(j, a);
                // The default job cannot be deleted. Removing a job takes its file records out of
                // the state with it.
                if (j.id.equals(a.defaultJob)) {
                    throw new HttpError(403, "the timeline can't be deleted");
                }
                model.state.jobs.remove(j.id);
                return Resp.empty();
            case "info":
                requireRead(j, a);
                return Resp.json(jobEntry(j));
            case "publish":
                requireOwner(j, a);
                // The share URL is made once and then kept, so repeated publish calls return the
                // same link.
                if (j.shareUrl == null) {
                    j.shareUrl = "https://" + host + "/share/" + j.id;
                }
                return Resp.json(Map.of("url", j.shareUrl));
            case "name":
                requireOwner(j, a);
                j.name = req.require("name").trim();
                jobChanged(j, a);
                return Resp.empty();
            case "cover": {
                requireOwner(j, a);
                // The cover must be a live file of this job.
                Model.FileRec f = j.files.get(req.require("id"));
                if (f == null || f.deleted) {
                    throw new HttpError(404, "no such file in the album");
                }
                j.coverId = f.id;
                jobChanged(j, a);
                return Resp.empty();
            }
            case "permissions": {
                requireOwner(j, a);
                // Replaces the whole bitmask with the flags sent. allow_comments and
                // allow_reactions alone give 1 | 4 = 5, and any flag not sent is cleared.
                int perms = 0;
                for (int i = 0; i < ALLOW.length; i++) {
                    if (req.flag(ALLOW[i])) {
                        perms |= 1 << i;
                    }
                }
                j.permissions = perms;
                jobChanged(j, a);
                return Resp.empty();
            }
            case "attribute": {
                requireOwner(j, a);
                String value = req.require("value");
                // layout takes FLOW or GRID, and sort_order takes one of three values. Anything
                // else, including another attribute name, gives 400 and changes nothing.
                if ("layout".equals(arg) && (value.equals("FLOW") || value.equals("GRID"))) {
                    j.layout = value;
                } else if ("sort_order".equals(arg) && List.of("NEWEST_TAKEN", "OLDEST_TAKEN", "ADDED").contains(value)) {
                    j.sortOrder = value;
                } else {
                    throw new HttpError(400, "unknown attribute or value");
                }
                jobChanged(j, a);
                return Resp.empty();
            }
            case "subscribe":
                // Subscribing needs one of: ownership, a published share link, the sharing bit (8)
                // or an existing users entry. The last case lets an unsubscribed user come back.
                if (!owner && j.shareUrl == null && (j.permissions & 8) == 0 && !j.users.containsKey(a.uuid)) {
                    throw new HttpError(403, "album is not shared");
                }
                j.users.put(a.uuid, true);
                j.lastUserUpdate = model.nextSerial();
                return Resp.empty();
            case "unsubscribe":
                // The owner is never marked unsubscribed. Other users are kept with false, so
                // users() still shows them, and an account never listed is left alone.
                if (!owner && j.users.containsKey(a.uuid)) {
                    j.users.put(a.uuid, false);
                    j.lastUserUpdate = model.nextSerial();
                }
                return Resp.empty();
            case "users":
                requireRead(j, a);
                return Resp.json(users(j));
            case "keep-all-files":
            case "keep-files":
                requireRead(j, a);
                // keep-all-files copies every live file of the job; keep-files copies only the ids
                // in the body.
                return keepFiles(req, j, a, op.equals("keep-all-files"));
            case "timeline":
                requireRead(j, a);
                return Resp.json(Map.of("months", months(j)));
            case "files":
                if (arg != null && s.length == 5 && s[4].equals("properties") && m.equals("POST")) {
                    return properties(req, j, a, arg);
                }
                if (m.equals("POST")) {
                    return upload(req, j, a);
                }
                requireRead(j, a);
                return fileList(req, j);
            case "files_dedup":
                return dedup(req, j, a);
            case "deleted_files_info":
                requireRead(j, a);
                return Resp.json(Map.of("deleted_files", deletedFiles(j)));
            case "changes": {
                requireRead(j, a);
                // changes lists events with a serial above since. The header carries j.lastUpdate
                // alongside them.
                return Resp.json(changes(j, req.longParam("since", 0))).header("X-Last-Event-Serial", j.lastUpdate);
            }
            case "changes_and_async_upload_status": {
                requireRead(j, a);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("changes", changes(j, req.longParam("since", 0)));
                List<Object> uploads = new ArrayList<>();
                // Each unfinished async upload of the job is listed as resumable with its byte
                // count. This is the same Partial record that asyncUpload appends to.
                for (Model.Partial pu : j.partials.values()) {
                    Map<String, Object> u = new LinkedHashMap<>();
                    u.put("path", pu.path);
                    u.put("file_checksum", pu.checksum);
                    u.put("bytes_received", pu.received);
                    u.put("status", "resumable");
                    uploads.add(u);
                }
                out.put("uploads", uploads);
                out.put("info", new LinkedHashMap<>());
                return Resp.json(out).header("X-Last-Event-Serial", j.lastUpdate);
            }
            case "reactions":
                requireRead(j, a);
                return Resp.json(Map.of("content", reactions(j)));
            case "metadata": {
                requireRead(j, a);
                // file(j, arg) gives 404 for a missing or deleted file before media reads any
                // metadata.
                return Resp.json(media.metadata(file(j, arg)));
            }
            case "async_upload":
                return asyncUpload(req, j, a, arg);
            case "instants":
                requireRead(j, a);
                return Resp.json(instants(j, j.instants.get(arg)));
            case "video_url":
                requireRead(j, a);
                // The file lookup runs first, so a missing file gives 404. An existing file always
                // gets 403.
                file(j, arg);
                throw new HttpError(403, "file " + arg + " is not minio: no streaming rendition");
            case "files_by_id":
                return fileById(req, s, j, a, arg);
            default:
                break;
        }
        throw new HttpError(404, "no such job call: " + op);
    }

    private Resp createJob(Req req, Model.Account a) {
        // A new album may be unnamed: the app sends name="" until the user names it.
        String name = req.param("name") == null ? "" : req.param("name").trim();
        // mtime falls back to the current time when the param is absent.
        long mtime = req.longParam("mtime", Model.now());
        Model.Job j;
        // A public job is of type "share" with no permission bits. Otherwise a "story" job takes
        // the allow_* flags in ALLOW bit order. Both answer 201 with the short entry.
        if (req.flag("public")) {
            j = model.createJob(a, "share", name, mtime, 0);
        } else {
            int perms = 0;
            for (int i = 0; i < ALLOW.length; i++) {
                if (req.flag(ALLOW[i])) {
                    perms |= 1 << i;
                }
            }
            j = model.createJob(a, "story", name, mtime, perms);
        }
        return Resp.json(201, shortEntry(j));
    }

    private Resp specialJob(Model.Account a, String type) {
        // Returns the account's profile or cover job while it still exists in the state. Otherwise
        // it makes a new one, for example after the old one was deleted.
        String id = type.equals("profile") ? a.profileJob : a.coverJob;
        if (id != null && model.state.jobs.containsKey(id)) {
            return Resp.json(shortEntry(model.state.jobs.get(id)));
        }
        // Permissions 23 = 1 + 2 + 4 + 16: comments, uploads, reactions and anonymous access,
        // without sharing or discovery.
        Model.Job j = model.createJob(a, type, type.equals("profile") ? "Profile pictures" : "Cover pictures", Model.now(), 23);
        if (type.equals("profile")) {
            a.profileJob = j.id;
        } else {
            a.coverJob = j.id;
        }
        // Saved here because this call may arrive as GET, which handle does not save.
        model.save();
        return Resp.json(201, shortEntry(j));
    }

    private void jobChanged(Model.Job j, Model.Account a) {
        // Each owner edit of name, cover, permissions or attributes stamps mtime and adds a
        // type-11 change with no file.
        j.mtime = Model.now();
        model.addEvent(j, 11, null, a.uuid);
    }

    private void requireOwner(Model.Job j, Model.Account a) {
        if (!j.owner.equals(a.uuid)) {
            throw new HttpError(403, "only the owner may do this");
        }
    }

    private void requireRead(Model.Job j, Model.Account a) {
        if (!model.canRead(j, a)) {
            throw new HttpError(403, "no access to this album");
        }
    }

    private void requireAllowed(Model.Job j, Model.Account a, int bit) {
        requireRead(j, a);
        // The owner passes any bit; others need read access and the bit. For example, an upload
        // (bit 2) into a job with permissions 5 gives 403 for a non-owner.
        if (!j.owner.equals(a.uuid) && (j.permissions & bit) == 0) {
            throw new HttpError(403, "not allowed in this album");
        }
    }

    private Model.FileRec file(Model.Job j, String id) {
        // A null id (no fourth segment) and a deleted file both give 404, so callers only ever get
        // live files.
        Model.FileRec f = id == null ? null : j.files.get(id);
        if (f == null || f.deleted) {
            throw new HttpError(404, "no such file");
        }
        return f;
    }

    private static Map<String, Object> shortEntry(Model.Job j) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", j.id);
        out.put("name", j.name);
        out.put("mtime", j.mtime);
        out.put("ctime", j.ctime);
        return out;
    }

    private Map<String, Object> jobEntry(Model.Job j) {
        Map<String, Object> out = shortEntry(j);
        out.put("type", j.type);
        out.put("owner", j.owner);
        out.put("permissions", j.permissions);
        // cover_id and each attribute appear only when set, so an unset layout is absent rather
        // than null.
        if (j.coverId != null) {
            out.put("cover_id", j.coverId);
        }
        out.put("last_update", j.lastUpdate);
        out.put("last_user_update", j.lastUserUpdate);
        Map<String, Object> attrs = new LinkedHashMap<>();
        if (j.layout != null) {
            attrs.put("layout", j.layout);
        }
        if (j.sortOrder != null) {
            attrs.put("sort_order", j.sortOrder);
        }
        out.put("attributes", attrs);
        return out;
    }

    private Map<String, Object> users(Model.Job j) {
        Map<String, Object> users = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> e : j.users.entrySet()) {
            Model.Account u = model.account(e.getKey());
            // Entries whose account no longer exists are skipped. subscribed is the stored true or
            // false.
            if (u == null) {
                continue;
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("name", u.name);
            user.put("subscribed", e.getValue());
            // profile_picture_url is given only when media has a picture for the user.
            if (media.profilePicture(u) != null) {
                user.put("profile_picture_url", "https://" + host + "/th/3/profile/" + u.uuid + "/picture");
            }
            users.put(u.uuid, user);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("users", users);
        out.put("last_user_update", j.lastUserUpdate);
        return out;
    }

    // ---- files ----

    Map<String, Object> fileEntry(Model.FileRec f) {
        // The full file record used by listings and the change feed. group_type and group_id
        // appear only for grouped files, master is 1 or 0, and revisions appear only when present.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", f.id);
        out.put("path", f.path);
        out.put("checksum", f.checksum);
        out.put("size", f.size);
        out.put("mtime", f.mtime);
        out.put("ctime", f.ctime);
        out.put("timestamp", f.timestamp);
        out.put("user_uuid", f.userUuid);
        out.put("width", f.width);
        out.put("height", f.height);
        out.put("duration", f.duration);
        out.put("file_type", f.fileType);
        if (f.groupType != null) {
            out.put("group_type", f.groupType);
            out.put("group_id", f.groupId);
        }
        out.put("master", f.master ? 1 : 0);
        if (!f.revisions.isEmpty()) {
            out.put("revisions", f.revisions);
        }
        return out;
    }

    private Resp fileList(Req req, Model.Job j) {
        // filter=grouped keeps only files that have a group type.
        boolean grouped = "grouped".equals(req.param("filter"));
        int[] start = month(req.param("start"));
        int[] end = month(req.param("end"));
        int lo = Integer.MIN_VALUE;
        int hi = Integer.MAX_VALUE;
        // The month range applies only when both start and end are given. Either order works,
        // since min and max sort the two keys.
        if (start != null && end != null) {
            int k1 = start[0] * 12 + start[1];
            int k2 = end[0] * 12 + end[1];
            lo = Math.min(k1, k2);
            hi = Math.max(k1, k2);
        }
        List<Object> out = new ArrayList<>();
        for (Model.FileRec f : j.files.values()) {
            if (f.deleted || (grouped && f.groupType == null)) {
                continue;
            }
            ZonedDateTime t = Instant.ofEpochSecond(f.ctime).atZone(ZoneOffset.UTC);
            // Months are keyed as year × 12 + month, using ctime in UTC, so May 2023 is 24281.
            // With start 2023/5 and end 2023/7, files with a ctime from 1 May through 31 July are
            // kept.
            int key = t.getYear() * 12 + t.getMonthValue();
            if (key >= lo && key <= hi) {
                out.add(fileEntry(f));
            }
        }
        return Resp.json(out).header("X-Last-Event-Serial", j.lastUpdate);
    }

    private static int[] month(String v) {
        if (v == null) {
            return null;
        }
        // "2023/5" gives {2023, 5}. "2023" or "May/2023" gives 400: a missing part is an index
        // error, caught here as a RuntimeException like a bad number.
        String[] parts = v.split("/");
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad month: " + v);
        }
    }

    private List<Object> months(Model.Job j) {
        TreeMap<Integer, Map<String, Object>> byMonth = new TreeMap<>();
        for (Model.FileRec f : j.files.values()) {
            if (f.deleted) {
                continue;
            }
            ZonedDateTime t = Instant.ofEpochSecond(f.ctime).atZone(ZoneOffset.UTC);
            // One entry per month that has files, each starting with all five counters at 0. The
            // TreeMap orders the months oldest first.
            Map<String, Object> mo = byMonth.computeIfAbsent(t.getYear() * 12 + t.getMonthValue(), k -> {
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("year", t.getYear());
                n.put("month", t.getMonthValue());
                for (String c : new String[]{"picture_count", "video_count", "screenshot_count", "document_count", "other_count"}) {
                    n.put(c, 0);
                }
                return n;
            });
            // fileType "picture" counts into picture_count. A type with no matching counter counts
            // as other_count.
            String counter = f.fileType + "_count";
            if (!mo.containsKey(counter)) {
                counter = "other_count";
            }
            mo.put(counter, (int) mo.get(counter) + 1);
        }
        return new ArrayList<>(byMonth.values());
    }

    private List<Object> deletedFiles(Model.Job j) {
        List<Object> out = new ArrayList<>();
        for (Model.FileRec f : j.files.values()) {
            if (f.deleted) {
                Map<String, Object> d = new LinkedHashMap<>();
                // The name is the last path segment. A path with no '/' is used whole, because
                // lastIndexOf gives -1 and the substring starts at 0.
                d.put("name", f.path.substring(f.path.lastIndexOf('/') + 1));
                d.put("size", f.size);
                d.put("checksum", f.checksum);
                d.put("ctime", f.ctime);
                out.add(d);
            }
        }
        return out;
    }

    private List<Object> changes(Model.Job j, long since) {
        List<Object> out = new ArrayList<>();
        for (Model.Event e : j.events) {
            // Events at or below since are skipped, so since=0 gives the whole history in stored
            // order.
            if (e.serial <= since) {
                continue;
            }
            Map<String, Object> c;
            if (e.type == 0) {
                // A type-0 (added) change carries the file's full record as it is now, not as it
                // was at upload. Other types carry the file id only when the event has one.
                c = fileEntry(j.files.get(e.fileId));
            } else {
                c = new LinkedHashMap<>();
                if (e.fileId != null) {
                    c.put("id", e.fileId);
                }
            }
            c.put("type", e.type);
            c.put("serial", e.serial);
            // Type 10 (comments) adds the comment and type 12 (reactions) the reaction, and both
            // add the user and time. Type 15 (grouping) adds group_type, "" when ungrouped, plus
            // group_id when set and master.
            if (e.type == 10) {
                c.put("comment_uuid", e.commentUuid);
                c.put("comment", e.comment);
            }
            if (e.type == 12) {
                c.put("reaction", e.reaction);
            }
            if (e.type == 10 || e.type == 12) {
                c.put("user_uuid", e.userUuid);
                c.put("timestamp", e.timestamp);
            }
            if (e.type == 15) {
                c.put("group_type", e.groupType == null ? "" : e.groupType);
                if (e.groupId != null) {
                    c.put("group_id", e.groupId);
                }
                c.put("master", e.master ? 1 : 0);
            }
            out.add(c);
        }
        return out;
    }

    private List<Object> reactions(Model.Job j) {
        List<Object> out = new ArrayList<>();
        for (Model.FileRec f : j.files.values()) {
            if (f.deleted) {
                continue;
            }
            // One entry per user per live file: the stored reaction map with the file and user ids
            // added.
            for (Map.Entry<String, Map<String, Object>> e : f.reactions.entrySet()) {
                Map<String, Object> r = new LinkedHashMap<>(e.getValue());
                r.put("file_uuid", f.id);
                r.put("user_uuid", e.getKey());
                out.add(r);
            }
        }
        return out;
    }

    private Resp properties(Req req, Model.Job j, Model.Account a, String fileId) {
        // Needs the uploads bit (2) unless the caller owns the job.
        requireAllowed(j, a, 2);
        Model.FileRec f = file(j, fileId);
        String type = req.require("group_type");
        // "" or "none" ungroups the file and drops group_id, and master is the flag as sent. The
        // type-15 event copies these values so the change feed shows them.
        f.groupType = type.isEmpty() || type.equals("none") ? null : type;
        f.groupId = f.groupType == null ? null : req.param("group_id");
        f.master = req.flag("master");
        Model.Event e = model.addEvent(j, 15, f, a.uuid);
        e.groupType = f.groupType;
        e.groupId = f.groupId;
        e.master = f.master;
        return Resp.empty();
    }

    /** Adds a file with the given content to the job and records the type-0 change. */
    Model.FileRec store(Model.Account uploader, Model.Job j, byte[] content, String checksum, Map<String, String> params) throws IOException {
        // content is null when the blob is already stored, as in dedup and keep-files. The size
        // below comes from the stored blob either way.
        if (content != null) {
            model.putBlob(checksum, content);
        }
        Model.FileRec f = new Model.FileRec();
        f.id = Model.newId();
        String path = params.getOrDefault("path", "");
        // Collapses repeated slashes and drops a leading one, so "//DCIM///a.jpg" becomes
        // "DCIM/a.jpg". An empty path, or one ending in '/', gets "upload_<id>" appended, so
        // "DCIM/" becomes "DCIM/upload_<id>".
        path = path.replaceAll("/+", "/").replaceAll("^/", "");
        if (path.isEmpty() || path.endsWith("/")) {
            path = path + "upload_" + f.id;
        }
        f.path = path;
        f.checksum = checksum;
        f.size = model.blob(checksum).length();
        // mtime defaults to now and ctime to mtime; "1700000000.9" is read as 1700000000.
        f.mtime = parseLong(params.get("mtime"), Model.now());
        f.ctime = parseLong(params.get("ctime"), f.mtime);
        // timestamp is the upload time; testCollection orders pictures by it.
        f.timestamp = Model.now();
        f.userUuid = uploader.uuid;
        String gt = params.get("group_type");
        // Group fields are set only for a non-empty group_type, and master needs the value "1".
        if (gt != null && !gt.isEmpty()) {
            f.groupType = gt;
            f.groupId = params.get("group_id");
            f.master = "1".equals(params.get("master"));
        }
        f.fileType = MediaService.fileType(f.path, "1".equals(params.get("screenshot")));
        int[] dim = media.dimensions(checksum, f.fileType);
        f.width = dim[0];
        f.height = dim[1];
        // revision_of takes precedence over original_of. An id not in this job is ignored.
        String origin = params.containsKey("revision_of") ? params.get("revision_of") : params.get("original_of");
        if (origin != null && j.files.containsKey(origin)) {
            Model.FileRec o = j.files.get(origin);
            // The new file carries the whole chain. An origin O with no revisions gives [O, F],
            // and a later revision G of F gives [O, F, G]. The origin's own list is not changed.
            f.revisions.addAll(o.revisions.isEmpty() ? List.of(o.id) : o.revisions);
            f.revisions.add(f.id);
        }
        j.files.put(f.id, f);
        // The type-0 event is added after the file is in the map, since changes() reads the record
        // from there.
        model.addEvent(j, 0, f, uploader.uuid);
        return f;
    }

    private static long parseLong(String v, long def) {
        try {
            // Parses through double, so "12.7" gives 12. Null, empty or unparseable text gives
            // def.
            return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void checkQuota(Model.Job j, String checksum, long size) {
        // Quota is charged to the job's owner, not the uploader, and content the owner already
        // holds costs nothing. For example, an owner with a 1 GiB maximum and 1,073,741,000 bytes
        // used gets 413 for a new 1,000-byte file.
        Model.Account owner = model.account(j.owner);
        if (!model.holdsContent(owner, checksum) && model.usedSpace(owner) + size > owner.maxSpace) {
            throw new HttpError(413, "over quota");
        }
    }

    private Resp uploadAnswer(int code, Model.FileRec f, String status, Model.Account a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", f.id);
        out.put("status", status);
        out.put("revisions", f.revisions);
        // X-Used-Space reports the caller's usage. This differs from the charged owner's usage
        // when uploading into another account's job.
        return Resp.json(code, out).header("X-Used-Space", model.usedSpace(a));
    }

    /** exists / deleted answers shared by upload and dedup; null when the content is new to the job. */
    private Resp known(Req req, Model.Job j, Model.Account a, String checksum) {
        // A live file with the same checksum answers 200 "exists" with its uuid. A deleted one
        // answers "deleted" only under policy=once_only; without that policy, deleted content is
        // stored again.
        Model.FileRec live = model.liveFile(j, checksum);
        if (live != null) {
            return uploadAnswer(200, live, "exists", a);
        }
        Model.FileRec gone = model.deletedFile(j, checksum);
        if (gone != null && "once_only".equals(req.param("policy"))) {
            return uploadAnswer(200, gone, "deleted", a);
        }
        return null;
    }

    private Resp upload(Req req, Model.Job j, Model.Account a) throws IOException {
        requireAllowed(j, a, 2);
        // The checksum param is compared case-insensitively with the body's digest. A size param
        // must equal the body length; an unparseable size is read as -1 and so fails.
        String sum = Model.sha1(req.body);
        String claimed = req.param("checksum");
        if (claimed != null && !claimed.equalsIgnoreCase(sum)) {
            throw new HttpError(400, "ChecksumMismatchError: content hashes to " + sum + ", not " + claimed);
        }
        String size = req.param("size");
        if (size != null && parseLong(size, -1) != req.body.length) {
            throw new HttpError(400, "size mismatch: got " + req.body.length + " bytes, expected " + size);
        }
        // Known content returns before the quota check, so re-sending an existing file never gives
        // 413.
        Resp r = known(req, j, a, sum);
        if (r != null) {
            return r;
        }
        checkQuota(j, sum, req.body.length);
        return uploadAnswer(201, store(a, j, req.body, sum, req.q), "created", a);
    }

    private Resp dedup(Req req, Model.Job j, Model.Account a) throws IOException {
        requireAllowed(j, a, 2);
        // Adds a file by checksum alone. The checksum is lower-cased and the known-content answers
        // come first. Then the blob must be stored and held in a live file of some job the account
        // can read; otherwise 404 asks for the bytes.
        String sum = req.require("checksum").toLowerCase();
        Resp r = known(req, j, a, sum);
        if (r != null) {
            return r;
        }
        if (!model.hasBlob(sum) || !readableContent(a, sum)) {
            throw new HttpError(404, "content not on the server: send the bytes");
        }
        checkQuota(j, sum, model.blob(sum).length());
        return uploadAnswer(201, store(a, j, null, sum, req.q), "created", a);
    }

    /** True when the content is in a live file of a job the account can read. */
    private boolean readableContent(Model.Account a, String checksum) {
        for (Model.Job j : model.state.jobs.values()) {
            if (model.canRead(j, a) && model.liveFile(j, checksum) != null) {
                return true;
            }
        }
        return false;
    }

    private Resp asyncUpload(Req req, Model.Job j, Model.Account a, String checksum) throws IOException {
        requireAllowed(j, a, 2);
        // The fourth segment is the content checksum: 40 hex digits, lower-cased before any
        // lookup.
        if (checksum == null || !checksum.matches("[0-9a-fA-F]{40}")) {
            throw new HttpError(400, "bad upload id");
        }
        checksum = checksum.toLowerCase();
        Model.FileRec live = model.liveFile(j, checksum);
        // A deleted match counts only under policy=once_only.
        Model.FileRec gone = "once_only".equals(req.param("policy")) ? model.deletedFile(j, checksum) : null;
        Model.Partial pu = j.partials.get(checksum);
        // Chunks are appended to partial_<job>_<checksum> in the data folder.
        java.io.File part = new java.io.File(model.dataDir, "partial_" + j.id + "_" + checksum);
        Map<String, Object> content = new LinkedHashMap<>();
        // GET only reports status: exists or deleted with the stored size, resumable with the
        // bytes received, else 404.
        if (req.method.equals("GET")) {
            if (live != null || gone != null) {
                content.put("status", live != null ? "exists" : "deleted");
                content.put("bytes_received", (live != null ? live : gone).size);
            } else if (pu != null) {
                content.put("status", "resumable");
                content.put("bytes_received", pu.received);
            } else {
                throw new HttpError(404, "no upload");
            }
            return Resp.json(Map.of("content", content));
        }
        // Content already in the job ends the upload at once with the existing uuid, whatever the
        // body holds.
        if (live != null || gone != null) {
            content.put("status", live != null ? "exists" : "deleted");
            content.put("uuid", (live != null ? live : gone).id);
            return Resp.json(Map.of("content", content));
        }
        long offset = req.longParam("offset", 0);
        long size = req.longParam("size", -1);
        // The first chunk records the path, the expected size and the query params, which are
        // stored with the finished file. Any leftover part file is deleted.
        if (pu == null) {
            pu = new Model.Partial();
            pu.checksum = checksum;
            pu.path = req.param("path");
            pu.size = size;
            pu.params.putAll(req.q);
            j.partials.put(checksum, pu);
            java.nio.file.Files.deleteIfExists(part.toPath());
        }
        // Each chunk must start where the last one ended. After 1000 bytes the next offset must be
        // 1000; a resent offset of 0 gives 400.
        if (offset != pu.received) {
            throw new HttpError(400, "offset " + offset + " does not match the " + pu.received + " bytes received");
        }
        java.nio.file.Files.write(part.toPath(), req.body, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        pu.received += req.body.length;
        // With size 5000 and 3000 bytes received, the answer is "uploading". A missing or
        // non-positive size on the first chunk makes the upload finish after that chunk.
        if (pu.size > 0 && pu.received < pu.size) {
            content.put("status", "uploading");
            return Resp.json(Map.of("content", content));
        }
        // The record and part file are dropped before the digest check, so a mismatch leaves
        // nothing to resume and the upload starts over.
        byte[] all = java.nio.file.Files.readAllBytes(part.toPath());
        j.partials.remove(checksum);
        java.nio.file.Files.deleteIfExists(part.toPath());
        if (!Model.sha1(all).equals(checksum)) {
            throw new HttpError(400, "ChecksumMismatchError: received content does not match " + checksum);
        }
        // The quota is checked against the complete content before it is stored. The answer is
        // "exists" with the new uuid and the caller's used space.
        checkQuota(j, checksum, all.length);
        Model.FileRec f = store(a, j, all, checksum, pu.params);
        content.put("status", "exists");
        content.put("uuid", f.id);
        return Resp.json(Map.of("content", content)).header("X-Used-Space", model.usedSpace(a));
    }

    private Resp keepFiles(Req req, Model.Job j, Model.Account a, boolean all) throws IOException {
        List<Model.FileRec> picked = new ArrayList<>();
        if (all) {
            for (Model.FileRec f : j.files.values()) {
                if (!f.deleted) {
                    picked.add(f);
                }
            }
        } else {
            // The body lists one file id per line. Blank lines are skipped, and an unknown id
            // gives 404 before anything is copied.
            for (String line : new String(req.body, StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    picked.add(file(j, line.trim()));
                }
            }
        }
        // Copies go to the account's default job, the timeline, and are charged to its owner.
        Model.Job timeline = model.state.jobs.get(a.defaultJob);
        for (Model.FileRec f : picked) {
            // Content already live in the timeline is skipped, so repeating the call adds nothing.
            if (model.liveFile(timeline, f.checksum) != null) {
                continue;
            }
            checkQuota(timeline, f.checksum, f.size);
            // Only the path, times and screenshot flag carry over; grouping and revisions are not
            // copied.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("path", f.path);
            params.put("mtime", Long.toString(f.mtime));
            params.put("ctime", Long.toString(f.ctime));
            params.put("screenshot", "screenshot".equals(f.fileType) ? "1" : "0");
            store(a, timeline, null, f.checksum, params);
        }
        return Resp.empty();
    }

    private Resp fileById(Req req, String[] s, Model.Job j, Model.Account a, String fileId) {
        // file() runs first, so every sub-call on a missing or deleted file gives 404.
        Model.FileRec f = file(j, fileId);
        String sub = s.length > 4 ? s[4] : "";
        String m = req.method;
        if (sub.isEmpty() && m.equals("DELETE")) {
            // Deleting needs the job owner or the uploader. The record stays, marked deleted, so
            // deletedFiles and once_only can still find it; a cover pointing at it is cleared.
            if (!j.owner.equals(a.uuid) && !a.uuid.equals(f.userUuid)) {
                throw new HttpError(403, "only the owner or uploader may delete");
            }
            f.deleted = true;
            if (f.id.equals(j.coverId)) {
                j.coverId = null;
            }
            model.addEvent(j, 1, f, a.uuid);
            return Resp.empty().header("X-Used-Space", model.usedSpace(a));
        }
        if (sub.isEmpty() && m.equals("GET")) {
            requireRead(j, a);
            String rendition = req.param("sub");
            // sub=v-check answers readiness without data. Other GETs hand the file and the
            // request's range to media.download.
            if ("v-check".equals(rendition)) {
                return Resp.json(Map.of("result", "video".equals(f.fileType) ? "ready" : "not_video"));
            }
            return media.download(f, req.range);
        }
        if (sub.equals("comments")) {
            // Comments need the comments bit (1) unless the caller owns the job.
            requireAllowed(j, a, 1);
            String commentId = s.length > 5 ? s[5] : null;
            Model.Comment c;
            // POST with no comment id creates a comment. Any other request names an existing
            // comment, which only its author or the job owner may change.
            if (commentId == null && m.equals("POST")) {
                c = new Model.Comment();
                c.uuid = Model.newId();
                c.userUuid = a.uuid;
                c.ctime = req.longParam("ctime", Model.now());
                f.comments.put(c.uuid, c);
            } else {
                c = f.comments.get(commentId);
                if (c == null) {
                    throw new HttpError(404, "no such comment");
                }
                if (!a.uuid.equals(c.userUuid) && !j.owner.equals(a.uuid)) {
                    throw new HttpError(403, "not your comment");
                }
            }
            // The type-10 event is recorded under the comment's author, even when the owner edits
            // or deletes it.
            Model.Event e = model.addEvent(j, 10, f, c.userUuid);
            e.commentUuid = c.uuid;
            // A delete is a type-10 event with an empty comment. Otherwise the UTF-8 body becomes
            // the text, for edits as well as new comments.
            if (m.equals("DELETE")) {
                f.comments.remove(c.uuid);
                e.comment = "";
                return Resp.empty();
            }
            c.text = new String(req.body, StandardCharsets.UTF_8);
            e.comment = c.text;
            e.timestamp = c.ctime;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", "OK");
            out.put("comment_uuid", c.uuid);
            return Resp.json(out);
        }
        if (sub.equals("reaction")) {
            // Reactions need the reactions bit (4) unless the caller owns the job. The type-12
            // event is made first so that its timestamp serves as "submitted".
            requireAllowed(j, a, 4);
            Model.Event e = model.addEvent(j, 12, f, a.uuid);
            if (m.equals("DELETE")) {
                f.reactions.remove(a.uuid);
                e.reaction = "";
                return Resp.empty();
            }
            String reaction = req.require("reaction");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("reaction", reaction);
            r.put("submitted", e.timestamp);
            // One reaction per account per file: a new one replaces the old. DELETE removes it and
            // records an empty reaction.
            f.reactions.put(a.uuid, r);
            e.reaction = reaction;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", "OK");
            out.put("message", "reaction stored");
            return Resp.json(out);
        }
        throw new HttpError(404, "no such file call");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(Req req) {
        // An empty body is an empty object, so callers reading fields find none. A body that does
        // not parse as a JSON object gives 400.
        if (req.body.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            return Model.JSON.readValue(req.body, LinkedHashMap.class);
        } catch (IOException e) {
            throw new HttpError(400, "body is not a JSON object");
        }
    }
}
