/*
 * Maps file extensions to drawable icon resources so a file listing can show an icon for each
 * file's type. The static initializer blocks run in textual order, and each adds upper-case
 * extension keys to one mutable map, grouped by icon. After all of them have run, a read-only view
 * is wrapped around that map. getIcon looks names up only through that view and falls back to a
 * generic file icon for anything unknown.
 */
package no.zenvefen.android.safestorage;

import com.comoyo.capture.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class FileTypes
{
    /**
     * Mutable backing table that only the static blocks below fill. Keys are upper-case extensions
     * without a dot, and values are drawable IDs. A repeated put would overwrite the earlier icon
     * for that key.
     */
    private static final Map<String,Integer> mExts = new HashMap<String,Integer>();

    /** mime_group_archive */
    private static final int mime_group_archive = R.drawable.file_icon_zip;
    static {
        mExts.put("7Z", mime_group_archive);
        mExts.put("ACE", mime_group_archive);
        mExts.put("RAR", mime_group_archive);
        mExts.put("TAR", mime_group_archive);
        mExts.put("ZIP", mime_group_archive);
        mExts.put("ZIPX", mime_group_archive);
    }

    /** mime_group_sound */
    private static final int mime_group_sound = R.drawable.file_icon_audio;
    static {
        mExts.put("M4A", mime_group_sound);
        mExts.put("OGG", mime_group_sound);
        mExts.put("WAV", mime_group_sound);
        mExts.put("WMA", mime_group_sound);
    }
    
    /** mime_group_archive */
    static {
        // Entries are grouped by icon, not by position, so this second archive block adds to the
        // same map with the same icon as the earlier one.
        mExts.put("BZ2", mime_group_archive);
        mExts.put("GZ", mime_group_archive);
        mExts.put("LZMA", mime_group_archive);
        mExts.put("XZ", mime_group_archive);
    }

    /** mime_group_document */
    private static final int mime_group_document = R.drawable.file_icon_document;
    static {
        mExts.put("DOC", mime_group_document);
        mExts.put("DOCX", mime_group_document);
        mExts.put("ODT", mime_group_document);
        mExts.put("OXPS", mime_group_document);
        mExts.put("PDF", mime_group_document);
        mExts.put("RTF", mime_group_document);
        mExts.put("STW", mime_group_document);
        mExts.put("SXW", mime_group_document);
        mExts.put("TEX", mime_group_document);
        mExts.put("XPS", mime_group_document);
    }

    /** mime_group_image */
    private static final int mime_group_image = R.drawable.file_icon_image;
    static {
        mExts.put("BMP", mime_group_image);
        mExts.put("GIF", mime_group_image);
        mExts.put("JPEG", mime_group_image);
        mExts.put("JPG", mime_group_image);
        mExts.put("PNG", mime_group_image);
        mExts.put("PSD", mime_group_image);
        mExts.put("TIF", mime_group_image);
        mExts.put("TIFF", mime_group_image);
    }
    
    /** mime_group_sound */
    static {
        mExts.put("AAC", mime_group_sound);
        mExts.put("FLAC", mime_group_sound);
        mExts.put("MID", mime_group_sound);
        mExts.put("MIDI", mime_group_sound);
        mExts.put("MP3", mime_group_sound);
    }

    /** mime_group_presentation */
    private static final int mime_group_presentation = R.drawable.file_icon_presentation;
    static {
        mExts.put("ODP", mime_group_presentation);
        mExts.put("PPT", mime_group_presentation);
        mExts.put("PPTX", mime_group_presentation);
        mExts.put("SXI", mime_group_presentation);
    }
    
    /** mime_group_image (raw camera formats) */
    static {
        mExts.put("CR2", mime_group_image);
        mExts.put("CRW", mime_group_image);
        mExts.put("NEF", mime_group_image);
    }

    /** mime_group_spreadsheet */
    private static final int mime_group_spreadsheet = R.drawable.file_icon_spreadsheet;
    static {
        mExts.put("ODS", mime_group_spreadsheet);
        mExts.put("SXC", mime_group_spreadsheet);
        mExts.put("XLS", mime_group_spreadsheet);
        mExts.put("XLSX", mime_group_spreadsheet);
    }

    /** mime_group_sound (tracker modules file) */
    static {
        mExts.put("MOD", mime_group_sound);
        mExts.put("S3M", mime_group_sound);
        mExts.put("XM", mime_group_sound);
    }

    /** mime_group_vector */
    private static final int mime_group_vector = R.drawable.file_icon_vector;
    static {
        mExts.put("AI", mime_group_vector);
        mExts.put("SVG", mime_group_vector);
        mExts.put("WMF", mime_group_vector);
    }

    /** mime_group_video */
    private static final int mime_group_video = R.drawable.file_icon_video;
    static {
        mExts.put("3GP", mime_group_video);
        mExts.put("AVI", mime_group_video);
        mExts.put("DV", mime_group_video);
        mExts.put("FLV", mime_group_video);
        mExts.put("M2TS", mime_group_video);
        mExts.put("M4V", mime_group_video);
        mExts.put("MKV", mime_group_video);
        mExts.put("MOV", mime_group_video);
        mExts.put("MP4", mime_group_video);
        mExts.put("MPEG", mime_group_video);
        mExts.put("MPG", mime_group_video);
        mExts.put("MTS", mime_group_video);
        mExts.put("VOB", mime_group_video);
        mExts.put("WMV", mime_group_video);
    }

    /** mime_group_html */
    private static final int mime_group_html = R.drawable.file_icon_html;
    static {
        mExts.put("URL", mime_group_html);
        mExts.put("HTM", mime_group_html);
        mExts.put("HTML", mime_group_html);
        mExts.put("XHTML", mime_group_html);
    }

    /** Read-only view of the extension table, built after all entries are added */
    private static final Map<String,Integer> mReadOnlyExts = Collections.unmodifiableMap(mExts);

    /**
     * Takes the argument as a bare extension and matches it case-insensitively by upper-casing it.
     * For example, "jpg" becomes "JPG" and yields the image icon, while "photo.jpg" becomes
     * "PHOTO.JPG", which is not a key, so the generic icon is returned. An empty string also gets
     * the generic icon, and a null name throws NullPointerException at toUpperCase.
     */
    public static int getIcon(String name) {
        String s = name.toUpperCase();
        if (!mReadOnlyExts.containsKey(s)) {
            return R.drawable.file_icon;
        } else {
            // Every stored value is a non-null Integer, so unboxing the result of get cannot meet
            // null once containsKey has passed.
            return mReadOnlyExts.get(s);
        }
    }
}
