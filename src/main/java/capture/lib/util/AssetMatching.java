package capture.lib.util;

import capture.lib.Asset;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FileGrouping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared helpers for matching file objects to assets by name suffix, creation time, size and
 * duration. Groups are searched as if sorted by creation time, newest first.
 */
public abstract class AssetMatching {
    // ignores case!
    static int parse8HexChars (String s, int i) {
        return MiscUtil.getHexVal (s.charAt (i+1))
                | (MiscUtil.getHexVal (s.charAt (i)) << 4)
                | (MiscUtil.getHexVal (s.charAt (i+3)) << 8)
                | (MiscUtil.getHexVal (s.charAt (i+2)) << 12)
                | (MiscUtil.getHexVal (s.charAt (i+5)) << 16)
                | (MiscUtil.getHexVal (s.charAt (i+4)) << 20)
                | (MiscUtil.getHexVal (s.charAt (i+7)) << 24)
                | (MiscUtil.getHexVal (s.charAt (i+6)) << 28);
    }

    // only validates; throws if any of the four chars is not a lowercase letter
    static void parse4LetterChars (String s, int i) {
        getLetterVal (s.charAt (i));
        getLetterVal (s.charAt (i+1));
        getLetterVal (s.charAt (i+2));
        getLetterVal (s.charAt (i+3));
    }

    public static int getLetterVal (char c) {
        // '{' is the char right after 'z', so only 'a' to 'z' pass.
        if (c < 'a' || c >= '{') {
            throw new IllegalArgumentException ("invalid char: " + c);
        }
        return c;
    }

    static boolean matchesFilename (FileObject fo, String baseName) {
        String foBaseName = fo.name;

        // TODO: in some scenarios, when importing from SD card or if the file is restored to the camera,
        // the counter is lost and the second camera file gets _2 appended to the end. We might want to handle
        // that case, as well :-(. Perhaps we handle it all at import, trying to guess what the actual filename
        // should be?

        // filenames may carry suffixes before the extension:
        // base_XXXXXXXX.ext (XXXXXXXX = 8-digit hex checksum)
        // base_xyzw_XXXXXXXX.ext (xyzw = 4 lowercase letters)

        // foBaseName and baseName can both have the suffixes removed and we compare if the base matches, then.

        // compare for equality (ignoring case) until we reach a .

        int fobni = foBaseName.length () - 1;
        int bni = baseName.length () - 1;

        // Walks both names backwards through the extension, case-insensitive, and stops at the
        // first '.'. Any difference in the extension means no match.
        while (fobni >= 0 && bni >= 0) {
            int foc = foBaseName.charAt (fobni);
            int bc = baseName.charAt (bni);
            if (foc >= 'A' && foc <= 'Z') {
                foc += ('a' - 'A');
            }
            if (bc >= 'A' && bc <= 'Z') {
                bc += ('a' - 'A');
            }
            if (foc != bc) {
                return false;
            } else if (foc == '.') {
                break;
            }
            fobni --;
            bni --;
        }
        // Both names ran out together without a '.', so they are equal apart from case.
        if (fobni < 0 && fobni == bni) {
            return true;
        } else if (fobni < 0 || bni < 0) {
            // if one of them ends, then they would have to have hit the extension at the same time. But they didn't.
            return false;
        }

        // At this point, both names have a '.' at fobni/bni. Lets check if the base names diverge early, then we can give
        // up right way and return false.
        int i;
        // i ends as the length of the common prefix before the '.', capped at the shorter base
        // name.
        for (i =0 ; i < fobni && i < bni ; i++) {
            int foc = foBaseName.charAt (i);
            int bc = baseName.charAt (i);
            if (foc >= 'A' && foc <= 'Z') {
                foc += ('a' - 'A');
            }
            if (bc >= 'A' && bc <= 'Z') {
                bc += ('a' - 'A');
            }
            if (foc != bc) {
                break;
            }
        }
        // Names with no common first char can never match.
        if (i == 0) {
            return false;
        }

        // alright, at this point fobni/bni is where the suffix starts (or they reached the start). The 'i' value is
        // the last char from the start of the baseName that still matches when comparing the files, case insensitive.
        // ASSUMPTION: the suffix will never contain _ on its own. Always followed by the correct number and type of
        // hex or letter chars.

        // strip the suffixes from both names; the checksum from the file object (or its name) has to match the one
        // in baseName, if both are present.
        int foCrc = 0;
        // A checksum stored on the file object takes precedence over one parsed from its name.
        boolean foHasChecksum = fo.hasChecksum ();
        if (foHasChecksum) {
            foCrc = (int) fo.checksum1;
        }

        // The part left after the common prefix must be exactly a suffix: "_" plus 8 hex is 9
        // chars, and with "_xyzw" before it, 14.
        if ((fobni - i) == 9 || (fobni - i) == 14) {
            if (foBaseName.charAt (fobni-9) == '_') {
                try {
                    int val = parse8HexChars (foBaseName, fobni - 8);
                    if (!foHasChecksum) {
                        foHasChecksum = true;
                        foCrc = val;
                    }
                    fobni -= 9;
                    if ((fobni - i) == 5) {
                        if (foBaseName.charAt (fobni-5) == '_') {
                            try {
                                parse4LetterChars (foBaseName, fobni - 4);
                                // The letter suffix is stripped only after the checksum has been
                                // stripped.
                                fobni -= 5;
                            } catch (IllegalArgumentException iae) {
                            }
                        }
                    }
                } catch (IllegalArgumentException iae) {
                }
            }
        }


        if ((bni - i) == 9 || (bni - i) == 14) {
            if (baseName.charAt (bni-9) == '_') {
                try {
                    int val = parse8HexChars (baseName, bni-8);
                    // Both checksums are known and differ, so these are different files even if
                    // the base names agree.
                    if (foHasChecksum && foCrc != val) {
                        return false;
                    }
                    bni -= 9;
                    if ((bni - i) == 5) {
                        if (baseName.charAt (bni-5) == '_') {
                            try {
                                parse4LetterChars (baseName, bni - 4);
                                bni -= 5;
                            } catch (IllegalArgumentException iae) {
                            }
                        }
                    }
                } catch (IllegalArgumentException iae) {
                }
            }
        }
        // Matches only when both names, with their suffixes removed, reduce to exactly the shared
        // prefix.
        return i == fobni && i == bni;
    }

    private static void getMatchingFilesForGroup (ArrayList matchingFiles, FileGrouping.Group grp, int scanDirection, String baseName, long fileSize, double ctime, boolean verifyByFileSize) {
        if (grp == null || grp.isEmpty ()) {
            return;
        }

        // before beginning, check to see if the first item we are trying to find is anywhere within a day and a half of the target date. If it isn't, then don't even start
        // looking!
        FileObject firstFo;
        // A neighbouring month is skipped if its entry closest to ctime is already more than 36 h
        // away (12*60*60*3 = 129600 s). With newest-first order, the next month's closest entry is
        // its last and the previous month's is its first.
        if (scanDirection < 0) {
            firstFo = grp.get (grp.size ()-1);
            if ((firstFo.creationTime - ctime) > (12*60*60*3)) {
                return;
            }
        } else if (scanDirection > 0) {
            firstFo = grp.get (0);
            if ((ctime - firstFo.creationTime) > (12*60*60*3)) {
                return;
            }
        }


        int idx = getInsertionPoint (grp, ctime);
        // idx is either our object, obj-1, obj+1 or would be at the end.

        // we start in the middle and work out. Basically, we start at idx and add or subtract 1 every other time.

        int ii = 0;
        int c = 1;
        boolean doLow = true;
        boolean doHigh = true;
        while (doLow || doHigh) {
            FileObject fo = null;
            if (c != 0) {
                if (doHigh) {
                    if ((idx + ii) >= grp.size ()) {
                        doHigh = false;
                    } else {
                        fo = grp.get (idx+ii);
                        // Higher indices are older, so the scan toward older entries stops at the
                        // first one more than 36 h older than ctime.
                        if ((ctime - fo.creationTime) > (12*60*60*3)) { // 36h
                            fo = null;
                            doHigh = false;
                        }
                    }
                }
            } else {
                if (doLow) {
                    if ((idx - ii) < 0) {
                        doLow = false;
                    } else {
                        fo = grp.get (idx-ii);
                        // Lower indices are newer, so the scan toward newer entries stops at the
                        // first one more than 36 h newer.
                        if ((fo.creationTime - ctime) > (12*60*60*3)) { // 36h
                            fo = null;
                            doLow = false;
                        }
                    }
                }
            }
            if (fo != null) {
                // when loading video files, the file size may not have been loaded. So only compare on the file size if it indeed exists on both!

                boolean hasFileSize = fileSize >= 0 && fo.getSize () >= 0;
                // With both sizes known, a size mismatch rejects the file. When matching by size
                // alone, the times must also be within 1 s.
                if (hasFileSize && (fo.getSize () != fileSize || (verifyByFileSize && Math.abs (ctime - fo.creationTime) >= 1.0))) {
                    // no need to check the name, we can skip it!
                } else if (!hasFileSize && (MathUtil.moduloDist (ctime, fo.creationTime, 15*60) > 5)) {
                    // no need to check the name, we can skip it!
                } else if (verifyByFileSize) {
                    // no filename, we are going to verify on the cTime selection
                    if (hasFileSize) {
                        // if we don't have a filename, we have to trust the filesize along with the other boundaries!
                        matchingFiles.add (fo);
                    }
                } else {
                    if (baseName == null) {
                        throw new IllegalArgumentException ("getMatchingFilesForGroup: filename is null and ignoreFilename is false");
                    }
                    if (matchesFilename (fo, baseName)) {
                        matchingFiles.add (fo);
                    }
                }
            }
            ii += c;
            c ^= 1;
        }
    }

    /**
     * Searches the month of ctime and both neighbouring months, so matches just across a month
     * boundary within 36 h are found. Month numbers run 0 to 11, wrapping into the previous or
     * next year.
     */
    public static void getMatchingFiles (ArrayList matchingFiles, FileGrouping.Grouping grouping, String baseName, long fileSize, double ctime) {
        long utc = (long) ctime;
        int key = FileGrouping.unixTimeToKey (utc, 3);
        int monthKey = FileGrouping.getMonthFromKey (key);
        int year = FileGrouping.getYearFromKey (key);
        int prevMonthKey = (monthKey > 0) ? FileGrouping.getMonthKey (year, monthKey-1) : FileGrouping.getMonthKey (year-1, 11);
        int nextMonthKey = (monthKey < 11) ? FileGrouping.getMonthKey (year, monthKey+1) : FileGrouping.getMonthKey (year+1, 0);

        FileGrouping.Group grp = grouping.groupForKey (key);
        getMatchingFilesForGroup (matchingFiles, grp, 0, baseName, fileSize, ctime, false);
        grp = grouping.groupForKey (prevMonthKey);
        getMatchingFilesForGroup (matchingFiles, grp, +1, baseName, fileSize, ctime, false);
        grp = grouping.groupForKey (nextMonthKey);
        getMatchingFilesForGroup (matchingFiles, grp, -1, baseName, fileSize, ctime, false);
    }

    /**
     * Same as above, but matches only by size and by a ctime within 1 s, with no name check.
     */
    public static void getMatchingFiles (ArrayList matchingFiles, FileGrouping.Grouping grouping, long fileSize, double ctime) {
        long utc = (long) ctime;
        int key = FileGrouping.unixTimeToKey (utc, 3);
        int monthKey = FileGrouping.getMonthFromKey (key);
        int year = FileGrouping.getYearFromKey (key);
        int prevMonthKey = (monthKey > 0) ? FileGrouping.getMonthKey (year, monthKey-1) : FileGrouping.getMonthKey (year-1, 11);
        int nextMonthKey = (monthKey < 11) ? FileGrouping.getMonthKey (year, monthKey+1) : FileGrouping.getMonthKey (year+1, 0);

        FileGrouping.Group grp = grouping.groupForKey (key);
        getMatchingFilesForGroup (matchingFiles, grp, 0, null, fileSize, ctime, true);
        grp = grouping.groupForKey (prevMonthKey);
        getMatchingFilesForGroup (matchingFiles, grp, +1, null, fileSize, ctime, true);
        grp = grouping.groupForKey (nextMonthKey);
        getMatchingFilesForGroup (matchingFiles, grp, -1, null, fileSize, ctime, true);
    }

    /**
     * Binary search over a list sorted newest first. On an exact hit it returns that index,
     * otherwise the last index probed, which is at most one position from where ctime would go. An
     * empty list gives 0.
     */
    public static int getInsertionPoint (List group, double ctime) {
        int low = 0;
        int high = group.size () - 1;
        int middle = 0;

        while (low <= high) { // one element left to compare at most
            middle = (low + high) / 2;
            FileObject fo = (FileObject) group.get (middle);

            double ctime2 = fo.creationTime;
            if (ctime2 > ctime) {
                low = middle + 1;
            } else if (ctime2 < ctime) {
                high = middle - 1;
            } else {
                // if they are equal return objects index.
                return middle;
            }
        }

        return middle;
    }



    /** warning: requires sorted lists */
    private static void getSameCtimeFilesFromGrouping (ArrayList files, FileGrouping.Grouping grouping, double ctime) {
        int key = FileGrouping.unixTimeToKey ((long) ctime, 3);
        FileGrouping.Group grp = grouping.groupForKey (key);

        if (grp == null || grp.isEmpty ()) {
            return;
        }

        int idx = getInsertionPoint (grp, ctime);

        // now we work ourselves from there in both directions, as long as the ctime stays within a second!

        int ii = 0;
        int c = 1;
        boolean doLow = true;
        boolean doHigh = true;
        while (doLow || doHigh) {
            FileObject fo = null;
            if (c != 0) {
                if (doHigh) {
                    if ((idx + ii) >= grp.size ()) {
                        doHigh = false;
                    } else {
                        fo = grp.get (idx+ii);
                        if ((ctime - fo.creationTime) > (1)) { // allow precision errors
                            fo = null;
                            doHigh = false;
                        }
                    }
                }
            } else {
                if (doLow) {
                    if ((idx - ii) < 0) {
                        doLow = false;
                    } else {
                        fo = grp.get (idx-ii);
                        if ((fo.creationTime - ctime) > (1)) { // allow precision errors
                            fo = null;
                            doLow = false;
                        }
                    }
                }
            }
            if (fo != null) {
                files.add (fo);
            }
            ii += c;
            c ^= 1;
        }
    }

    public static boolean hasSameCtimeRemoteFile (FileGrouping.Grouping grouping, FileObject fo) {
        double ctime = fo.creationTime;

        ArrayList files = new ArrayList ();
        getSameCtimeFilesFromGrouping (files, grouping, ctime);

        for (Iterator it = files.iterator () ; it.hasNext () ;) {
            FileObject fo2 = (FileObject) it.next ();
            // Only the same whole second counts. The file itself (same id) and entries without a
            // remote id are ignored.
            if (((int) fo2.creationTime) != (int) ctime) {
                continue;
            } else if (fo.id == fo2.id) {
                continue;
            } else if (!fo2.hasRemoteId ()) {
                continue;
            }
            return true;
        }

        return false;
    }

    public static void getMatchingFilesWithSameCtime (ArrayList files, FileGrouping.Grouping grouping, double ctime, boolean hasRemoteId) {
        ArrayList files2 = new ArrayList ();
        getSameCtimeFilesFromGrouping (files2, grouping, ctime);

        for (Iterator it = files2.iterator () ; it.hasNext () ;) {
            FileObject fo2 = (FileObject) it.next ();
            // Keeps entries in the same whole second whose remote-id state equals hasRemoteId.
            if (((int) fo2.creationTime) != (int) ctime) {
                continue;
            } else if (hasRemoteId != fo2.hasRemoteId ()) {
                continue;
            }
            files.add (fo2);
        }
    }


    public static boolean doesAssetMatchFileObjectSize (Asset asset, FileObject fo) {
        long assetSize = asset.getSize ();

        // An unknown (negative) size on either side counts as a match.
        if (assetSize < 0 || fo.getSize () < 0 || assetSize == fo.getSize ()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean doesAssetMatchFileObjectNameAndCTime (Asset asset, FileObject fo) {
        // The name is checked only when the times are within 1 s or the file object already refers
        // to this asset.
        if (Math.abs (asset.getCreationDateInSeconds () - fo.creationTime) > 1 && !asset.getId ().equals (fo.assetId)) {
            return false;
        }
        return matchesFilename (fo, asset.getFileName ());
    }

    public static void getMatchingVideoFilesWithCtimeAndDuration (ArrayList files, FileGrouping.Grouping grouping, double ctime, long duration, boolean hasRemoteId) {
        ArrayList files2 = new ArrayList ();
        getMatchingFilesWithSameCtime (files2, grouping, ctime, hasRemoteId);

        for (Iterator it = files2.iterator () ; it.hasNext () ;) {
            FileObject fo = (FileObject) it.next ();
            if (!fo.isVideo ()) {
                continue;
            } else if (fo.duration > 4000 && fo.duration == duration) {
                files.add (fo);
            }
        }
    }

}
