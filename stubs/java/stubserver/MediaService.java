/*
 * Stand-in for the photo service's media hosts (not the real service): thumbnails (/th/3) scaled
 * from the stored image with javax.imageio, downloads and video bytes, photo metadata read from
 * the stored file's EXIF block, and the search host (/v1) answered from what the server holds
 * (the places and faces seeded per account; it holds no trips, so that list is empty).
 */
package stubserver;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves the media and search hosts from the in-memory model and stored blobs. Lookups into the
 * model run under the model's lock. Image decoding and JPEG encoding happen outside that lock
 * through ImageIO. Search answers are built only from the job's live files and the owner's seeded
 * faces and places.
 */
final class MediaService {
    private final Model model;

    MediaService(Model model) {
        this.model = model;
    }

    static String fileType(String path, boolean screenshot) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (screenshot) {
            return "screenshot";
        }
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
            case "heic": case "heif": case "tif": case "tiff": case "dng":
                return "picture";
            case "mp4": case "mov": case "m4v": case "3gp": case "3gpp": case "mkv": case "webm": case "avi":
                return "video";
            case "pdf": case "txt": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "odt": case "log":
                return "document";
            default:
                return "other";
        }
    }

    /** Width and height of a stored image, 0/0 when ImageIO can't read it. */
    int[] dimensions(String checksum, String fileType) throws IOException {
        if (!fileType.equals("picture") && !fileType.equals("screenshot")) {
            return new int[]{0, 0};
        }
        // ImageIO in the standard JDK has no WebP or HEIC reader, so such pictures report 0/0
        // here. The same files make thumbnail throw 404.
        BufferedImage img = ImageIO.read(model.blob(checksum));
        return img == null ? new int[]{0, 0} : new int[]{img.getWidth(), img.getHeight()};
    }

    /** The newest live file of the user's profile album, or null. */
    Model.FileRec profilePicture(Model.Account u) {
        Model.Job j = u.profileJob == null ? null : model.state.jobs.get(u.profileJob);
        Model.FileRec newest = null;
        if (j != null) {
            for (Model.FileRec f : j.files.values()) {
                if (!f.deleted && (newest == null || f.timestamp >= newest.timestamp)) {
                    newest = f;
                }
            }
        }
        return newest;
    }

    Resp download(Model.FileRec f, String range) {
        Resp r = new Resp();
        r.type = contentType(f.path);
        r.file = model.blob(f.checksum);
        r.length = f.size;
        r.header("Accept-Ranges", "bytes");
        // Only a single range in the bytes unit is honored. A list such as bytes=0-1,5-6 makes
        // parseLong fail, and a range starting past the end fails the from <= to test. In both
        // cases the whole file goes out with the default status, which HTTP permits because a
        // server may ignore Range. For size 100, bytes=-10 gives from 90 and to 99.
        if (range != null && range.startsWith("bytes=") && f.size > 0) {
            String[] ab = range.substring(6).split("-", -1);
            try {
                long from = ab[0].isEmpty() ? f.size - Long.parseLong(ab[1]) : Long.parseLong(ab[0]);
                long to = ab[0].isEmpty() || ab[1].isEmpty() ? f.size - 1 : Math.min(Long.parseLong(ab[1]), f.size - 1);
                if (from >= 0 && from <= to) {
                    r.code = 206;
                    r.from = from;
                    r.length = to - from + 1;
                    r.header("Content-Range", "bytes " + from + "-" + to + "/" + f.size);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return r;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "heic": return "image/heic";
            case "mp4": case "m4v": return "video/mp4";
            case "mov": return "video/quicktime";
            case "txt": case "log": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    Resp handle(Req req, Model.Account a) throws IOException {
        String[] s = req.path.substring(1).split("/");
        if (s[0].equals("th")) {
            Model.FileRec f;
            synchronized (model) {
                if (s.length == 5 && s[2].equals("profile") && s[4].equals("picture")) {
                    Model.Account u = model.account(s[3]);
                    f = u == null ? null : profilePicture(u);
                } else {
                    Model.Job j = model.state.jobs.get(req.require("share"));
                    f = j == null || s.length != 3 ? null : j.files.get(s[2]);
                    if (f != null && !model.canRead(j, a)) {
                        throw new HttpError(403, "no access to this album");
                    }
                }
                if (f == null || f.deleted) {
                    throw new HttpError(404, "no such file");
                }
            }
            // The value is passed to thumbnail as a cap on the longer side, not as a pixel count.
            // A 4000x3000 image with the default 512 becomes 512x384.
            long area = req.longParam("area", 512);
            if (req.flag("original_size")) {
                area = req.longParam("max_dimension", Integer.MAX_VALUE);
            }
            return Resp.bytes("image/jpeg", thumbnail(f, area));
        }
        // search host: /v1/...
        if (a == null) {
            throw new HttpError(401, "not authenticated");
        }
        if (s.length == 2 && s[1].equals("location")) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Whatever coordinates are sent, the answer holds empty country and municipality
            // names; no place lookup is made.
            out.put("country", Map.of("name", ""));
            out.put("municipality", Map.of("name", ""));
            return Resp.json(out);
        }
        Model.Job j;
        synchronized (model) {
            j = s.length > 3 && s[1].equals("jobs") ? model.state.jobs.get(s[2]) : null;
            if (j == null) {
                throw new HttpError(404, "no such search call");
            }
            if (!model.canRead(j, a)) {
                throw new HttpError(403, "no access to this album");
            }
            String call = String.join("/", java.util.Arrays.copyOfRange(s, 3, s.length));
            Map<String, Object> out = new LinkedHashMap<>();
            switch (call) {
                case "fastscroller":
                    out.put("trips", new ArrayList<>());
                    out.put("complete", true);
                    return Resp.json(out);
                case "filter/filters": {
                    Model.Account owner = model.account(j.owner);
                    List<String> matched = filtered(j, owner, req);
                    List<Object> faces = new ArrayList<>();
                    for (Model.Face face : owner.faces) {
                        List<String> in = within(face.files, matched);
                        if (!in.isEmpty()) {
                            Map<String, Object> e = new LinkedHashMap<>();
                            e.put("name", face.name);
                            e.put("file_count", in.size());
                            e.put("center_face", face.centerFace);
                            faces.add(e);
                        }
                    }
                    List<Object> locations = new ArrayList<>();
                    for (Model.Place place : owner.places) {
                        List<String> in = within(place.files, matched);
                        if (!in.isEmpty()) {
                            Map<String, Object> e = new LinkedHashMap<>();
                            e.put("name", place.name);
                            e.put("osmid", place.osmid);
                            e.put("file_count", in.size());
                            e.put("sample_image", in.get(0));
                            locations.add(e);
                        }
                    }
                    out.put("faces", faces);
                    out.put("locations", locations);
                    out.put("complete", true);
                    return Resp.json(out);
                }
                case "filter/file_uuids":
                    out.put("file_uuids", filtered(j, model.account(j.owner), req));
                    return Resp.json(out);
                default:
                    break;
            }
            if (s.length == 6 && s[3].equals("faces") && s[5].equals("crop")) {
                Model.Account owner = model.account(j.owner);
                for (Model.Face face : owner.faces) {
                    if (face.centerFace.equals(s[4])) {
                        for (String id : face.files) {
                            Model.FileRec f = j.files.get(id);
                            if (f != null && !f.deleted) {
                                return Resp.bytes("image/jpeg", thumbnail(f, 256));
                            }
                        }
                    }
                }
                throw new HttpError(404, "no such face");
            }
            throw new HttpError(404, "no such face or search call");
        }
    }

    /** The job's live files in every face (by center face id) and place (by osmid) given as CSV; all when none. */
    private static List<String> filtered(Model.Job j, Model.Account owner, Req req) {
        List<String> out = new ArrayList<>();
        for (Model.FileRec f : j.files.values()) {
            if (!f.deleted) {
                out.add(f.id);
            }
        }
        for (String centerFace : csv(req.param("faces"))) {
            List<String> files = new ArrayList<>();
            for (Model.Face face : owner.faces) {
                if (face.centerFace.equals(centerFace)) {
                    files.addAll(face.files);
                }
            }
            out = within(files, out);
        }
        for (String osmid : csv(req.param("locations"))) {
            List<String> files = new ArrayList<>();
            for (Model.Place place : owner.places) {
                if (Long.toString(place.osmid).equals(osmid)) {
                    files.addAll(place.files);
                }
            }
            out = within(files, out);
        }
        return out;
    }

    /** The ids of files that are also in among, in among's order. */
    private static List<String> within(List<String> files, List<String> among) {
        List<String> out = new ArrayList<>();
        for (String id : among) {
            if (files.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String v : s.split(",")) {
                if (!v.trim().isEmpty()) {
                    out.add(v.trim());
                }
            }
        }
        return out;
    }

    private byte[] thumbnail(Model.FileRec f, long bound) throws IOException {
        BufferedImage img = ImageIO.read(model.blob(f.checksum));
        if (img == null) {
            throw new HttpError(404, "no thumbnail for this media type");
        }
        // The scale is capped at 1.0, so images are only ever shrunk. Transparent pixels are drawn
        // over white because the JPEG output has no alpha channel.
        double scale = Math.min(1.0, (double) bound / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        return bos.toByteArray();
    }

    // ---- metadata ----

    Map<String, Object> metadata(Model.FileRec f) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Capture.OrigWidth", f.width);
        out.put("Capture.OrigHeight", f.height);
        byte[] data = model.readBlob(f.checksum);
        try {
            readExif(data, out);
        } catch (RuntimeException e) {
            // not a readable EXIF block: size only
        }
        return out;
    }

    /** Reads Make, Model, exposure settings and GPS from a JPEG's APP1 Exif block. */
    private static void readExif(byte[] d, Map<String, Object> out) {
        int i = 2;
        // Only JPEG files, which start with FF D8, yield Exif fields. Other stored pictures come
        // back with just the width and height put by metadata.
        if (d.length < 4 || (d[0] & 0xff) != 0xFF || (d[1] & 0xff) != 0xD8) {
            return;
        }
        while (i + 4 < d.length && (d[i] & 0xff) == 0xFF) {
            int marker = d[i + 1] & 0xff;
            int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            if (marker == 0xE1 && new String(d, i + 4, 4, StandardCharsets.US_ASCII).equals("Exif")) {
                // The TIFF header begins 10 bytes into the segment, after the 2 length bytes and
                // the 6 bytes of Exif and two NULs. The slice makes every IFD offset relative to
                // that header, as TIFF defines them.
                ByteBuffer b = ByteBuffer.wrap(d, i + 10, len - 8).slice();
                b.order(b.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                Map<Integer, Object> ifd0 = ifd(b, b.getInt(4));
                put(out, "Make", ifd0.get(0x010F));
                put(out, "Model", ifd0.get(0x0110));
                if (ifd0.get(0x8769) instanceof Number) {
                    Map<Integer, Object> exif = ifd(b, ((Number) ifd0.get(0x8769)).intValue());
                    if (exif.get(0x829A) instanceof double[]) {
                        double t = ((double[]) exif.get(0x829A))[0];
                        put(out, "ExposureTime", t >= 1 || t <= 0 ? trim(t) : "1/" + Math.round(1 / t));
                    }
                    if (exif.get(0x829D) instanceof double[]) {
                        put(out, "ApertureValue", trim(((double[]) exif.get(0x829D))[0]));
                    }
                    if (exif.get(0x920A) instanceof double[]) {
                        put(out, "FocalLength", trim(((double[]) exif.get(0x920A))[0]) + "mm");
                    }
                    if (exif.get(0x8827) instanceof Number) {
                        put(out, "ISOSpeedRatings", exif.get(0x8827).toString());
                    }
                }
                if (ifd0.get(0x8825) instanceof Number) {
                    Map<Integer, Object> gps = ifd(b, ((Number) ifd0.get(0x8825)).intValue());
                    if (gps.get(2) instanceof double[] && gps.get(4) instanceof double[]) {
                        double lat = degrees((double[]) gps.get(2)) * ("S".equals(gps.get(1)) ? -1 : 1);
                        double lon = degrees((double[]) gps.get(4)) * ("W".equals(gps.get(3)) ? -1 : 1);
                        double alt = gps.get(6) instanceof double[] ? ((double[]) gps.get(6))[0] : 0.0;
                        // [longitude, latitude, altitude], the order DefaultApiClient.getMetadata reads.
                        out.put("Capture.GpsPosition", List.of(lon, lat, alt));
                    }
                }
                return;
            }
            i += 2 + len;
        }
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        if (value != null) {
            out.put(key, value.toString().trim());
        }
    }

    private static String trim(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.1f", v);
    }

    private static double degrees(double[] dms) {
        return dms[0] + (dms.length > 1 ? dms[1] / 60 : 0) + (dms.length > 2 ? dms[2] / 3600 : 0);
    }

    /** One TIFF IFD: ASCII as String, SHORT/LONG as Long (first value), (S)RATIONAL as double[]. */
    private static Map<Integer, Object> ifd(ByteBuffer b, int offset) {
        Map<Integer, Object> out = new LinkedHashMap<>();
        int n = b.getShort(offset) & 0xffff;
        for (int k = 0; k < n; k++) {
            int e = offset + 2 + k * 12;
            int tag = b.getShort(e) & 0xffff;
            int type = b.getShort(e + 2) & 0xffff;
            int count = b.getInt(e + 4);
            int size = count * (type == 2 ? 1 : type == 3 ? 2 : type == 4 ? 4 : type == 5 || type == 10 ? 8 : 1);
            int at = size <= 4 ? e + 8 : b.getInt(e + 8);
            switch (type) {
                case 2: {
                    byte[] s = new byte[Math.max(0, count - 1)];
                    for (int c = 0; c < s.length; c++) {
                        s[c] = b.get(at + c);
                    }
                    out.put(tag, new String(s, StandardCharsets.US_ASCII));
                    break;
                }
                case 3:
                    out.put(tag, (long) (b.getShort(at) & 0xffff));
                    break;
                case 4:
                    out.put(tag, b.getInt(at) & 0xffffffffL);
                    break;
                case 5:
                case 10: {
                    double[] v = new double[count];
                    for (int c = 0; c < count; c++) {
                        long num = type == 5 ? b.getInt(at + 8 * c) & 0xffffffffL : b.getInt(at + 8 * c);
                        long den = type == 5 ? b.getInt(at + 8 * c + 4) & 0xffffffffL : b.getInt(at + 8 * c + 4);
                        v[c] = den == 0 ? 0 : (double) num / den;
                    }
                    out.put(tag, v);
                    break;
                }
                default:
                    break;
            }
        }
        return out;
    }
}
