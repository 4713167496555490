/*
 * Classifies a file name as photo, video, screenshot or unknown from its text alone, without
 * opening the file. The extension check switches on the lowercased last character to narrow the
 * candidates. isExt then compares the rest of each candidate backwards, ignoring case, and
 * requires a dot with at least one character before it. A Screenshot_ prefix takes precedence over
 * any extension.
 */
package capture.lib.util;

// Asset types: 0 = unknown, 1 = photo, 2 = video, 3 = screenshot
public abstract class FileTypeUtil {
    public static int assetTypeFromFileName(String fileName) {
        // The prefix test is case-sensitive and runs first, so Screenshot_1.png yields 3 rather
        // than 1, while screenshot_1.png yields 1.
        if (fileName.startsWith("Screenshot_"))
            return 3;

        return assetTypeFromFileNameExtension(fileName);
    }

    /**
     * Looks only at the extension; a missing or unlisted extension gives 0.
     */
    public static int assetTypeFromFileNameExtension(String fileName) {
        // Ignore names that are too short
        int len = fileName.length();
        // Names this short cannot hold a stem, a dot and an extension, so they are rejected before
        // any lookup.
        if (len < 3)
            return 0;

        // Only ASCII A–Z are folded to lowercase; other characters are compared as they are.
        int lastChar = fileName.charAt(len-1);
        if (lastChar >= 'A' && lastChar <= 'Z')
            lastChar = (char)(lastChar | 0x20); // convert to lowercase

        // Switch on the last character of the file name
        switch (lastChar) {
            // Each case has already matched the extension's final character, so isExt skips it.
            // For example, IMG_1.JPG ends in G, which folds to g; isExt then checks P, J and the
            // dot against jpg, and the method returns 1.
            case '_':
                if (isExt(fileName, "mov__"))
                    return 2;
                break;
            case '2':
                if (isExt(fileName, "cr2")) // Canon RAW 2
                    return 1;
                if (isExt(fileName, "rw2")) // Panasonic RAW 2
                    return 1;
                if (isExt(fileName, "sr2")) // Sony RAW 2
                    return 1;
                break;
            case '3':
                if (isExt(fileName, "cr3")) // Canon RAW 3
                    return 1;
                break;
            case '4':
                if (isExt(fileName, "mp4")) // MPEG-4
                    return 2;
                break;
            case '5':
                if (isExt(fileName, "k25")) // Kodak RAW
                    return 1;
                break;
            case 'b':
                if (isExt(fileName, "rmvb")) // Real Media Variable Bit Rate
                    return 2;
                if (isExt(fileName, "vob"))
                    return 2;
                break;
            case 'c':
                if (isExt(fileName, "heic"))
                    return 1;
                if (isExt(fileName, "kdc")) // Kodak RAW
                    return 1;
                break;
            case 'd':
                if (isExt(fileName, "psd")) // Adobe Photoshop
                    return 1;
                break;
            case 'f':
                if (isExt(fileName, "gif")) // Graphics Interchange Format
                    return 1;
                if (isExt(fileName, "tif")) // Tagged Image File
                    return 1;
                if (isExt(fileName, "tiff")) // Tagged Image File
                    return 1;
                if (isExt(fileName, "heif")) // High Efficiency Image Format
                    return 1;
                if (isExt(fileName, "nef")) // Nikon RAW
                    return 1;
                if (isExt(fileName, "pef")) // Pentax RAW
                    return 1;
                if (isExt(fileName, "raf")) // Fujifilm RAW
                    return 1;
                if (isExt(fileName, "orf")) // Olympus RAW
                    return 1;
                if (isExt(fileName, "srf")) // Sony RAW
                    return 1;
                if (isExt(fileName, "erf")) // Epson RAW
                    return 1;
                if (isExt(fileName, "mef")) // Mamiya RAW
                    return 1;
                if (isExt(fileName, "x3f")) // Sigma RAW
                    return 1;
                if (isExt(fileName, "fff")) // Hasselblad RAW
                    return 1;
                if (isExt(fileName, "asf"))
                    return 2;
                break;
            case 'g':
                if (isExt(fileName, "jpg")) // JPEG
                    return 1;
                if (isExt(fileName, "jpeg")) // JPEG
                    return 1;
                if (isExt(fileName, "png")) // Portable Network Graphics
                    return 1;
                if (isExt(fileName, "dng")) // Digital Negative
                    return 1;
                if (isExt(fileName, "mpg")) // MPEG
                    return 2;
                if (isExt(fileName, "mpeg")) // MPEG
                    return 2;
                break;
            case 'i':
                if (isExt(fileName, "ari"))
                    return 1;
                if (isExt(fileName, "j6i"))
                    return 1;
                if (isExt(fileName, "avi"))
                    return 2;
                if (isExt(fileName, "avci"))
                    return 2;
                break;
            case 'l':
                if (isExt(fileName, "rwl"))
                    return 1;
                break;
            case 'm':
                if (isExt(fileName, "ogm")) // Ogg Multimedia
                    return 2;
                // rm needs a name of at least four characters, such as a.rm, because isExt
                // requires its compared character at index 2 or later.
                if (isExt(fileName, "rm")) // Real Media
                    return 2;
                if (isExt(fileName, "webm"))
                    return 2;
                break;
            case 'p':
                if (isExt(fileName, "bmp"))
                    return 1;
                if (isExt(fileName, "webp"))
                    return 1;
                if (isExt(fileName, "eip"))
                    return 1;
                if (isExt(fileName, "3gp"))
                    return 2;
                if (isExt(fileName, "4gp"))
                    return 2;
                break;
            case 'q':
                if (isExt(fileName, "iiq")) // Phase One RAW
                    return 1;
                break;
            case 'r':
                if (isExt(fileName, "3fr")) // Hasselblad RAW
                    return 1;
                if (isExt(fileName, "dcr")) // Kodak RAW
                    return 1;
                break;
            case 's':
                if (isExt(fileName, "m1s")) // MPEG Stream
                    return 2;
                if (isExt(fileName, "m2ts")) // MPEG Transport Stream
                    return 2;
                if (isExt(fileName, "mts")) // MPEG Transport Stream
                    return 2;
                if (isExt(fileName, "mos"))
                    return 1;
                break;
            case 't':
                if (isExt(fileName, "qt")) // Quicktime
                    return 2;
                break;
            case 'v':
                if (isExt(fileName, "mov")) // Quicktime
                    return 2;
                if (isExt(fileName, "mkv"))
                    return 2;
                if (isExt(fileName, "wmv"))
                    return 2;
                if (isExt(fileName, "m4v"))
                    return 2;
                if (isExt(fileName, "mp2v"))
                    return 2;
                if (isExt(fileName, "dv"))
                    return 2;
                if (isExt(fileName, "flv"))
                    return 2;
                break;
            case 'w':
                if (isExt(fileName, "arw")) // Sony RAW
                    return 1;
                if (isExt(fileName, "crw")) // Canon CRW
                    return 1;
                if (isExt(fileName, "mrw")) // Minolta RAW
                    return 1;
                if (isExt(fileName, "nrw")) // Nikon RAW
                    return 1;
                if (isExt(fileName, "srw")) // Samsung RAW
                    return 1;
                if (isExt(fileName, "raw"))
                    return 1;
                if (isExt(fileName, "mfw")) // Mamiya RAW
                    return 1;
                break;
            case 'y':
                if (isExt(fileName, "bay")) // Casio RAW
                    return 1;
                break;
            case 'z':
                if (isExt(fileName, "rwz")) // Rawzor
                    return 1;
                break;
        }

        // Reached when the last character has no case or none of its candidates match; for a.txt,
        // case 't' tries only qt and fails on x.
        return 0;
    }

    /**
     * Compares ext with the end of fileName, starting at the second-to-last character and moving
     * backward, lowercasing fileName's letters; ext must already be lowercase, and the caller's
     * switch must have checked the last character.
     */
    private static boolean isExt(String fileName, String ext) {
        int len = fileName.length();
        int extLen = ext.length();
        int ii = 1;
        // ii counts characters back from the end; after the loop ii equals ext's length, so index
        // len-ii-1 is where the dot must be.
        for (; ii < extLen; ++ii) {
            int pos = len-ii-1;
            // Index 2 is the lowest a compared character can sit at, leaving room for a
            // one-character stem at 0 and the dot at 1.
            if (pos < 2)
                return false;

            int extPos = extLen-ii-1;
            int extChar = fileName.charAt(pos);
            if (extChar >= 'A' && extChar <= 'Z')
                extChar = (char)(extChar | 0x20); // convert to lowercase

            if (extChar != ext.charAt(extPos))
                return false;
        }

        // For a.jpg, len is 5 and ii ends at 3, so index 1 must be '.'; requiring index > 0
        // guarantees a non-empty stem.
        return len-ii-1 > 0 && fileName.charAt(len-ii-1) == '.';
    }
}
