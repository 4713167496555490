/*
 * Buckets FileObjects into date groups keyed by a packed decimal integer (year·10000 + zero-based
 * month·100 + day) computed from each file's creation time in Unix seconds, and exposes them both
 * as groups and as one flat read-only list. calcGroups builds a SparseArray of Group lists, each
 * sorted newest first. Grouping, through BasicGrouping, orders those groups by descending key and
 * precomputes each group's start offset, so get(index) can map a flat index to a group by binary
 * search. The timestamp-counting methods gather the timestamps of one year-month and count those
 * before, after or between given times, relying on newest-first order to stop early.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Identifiable;
import capture.lib.util.ParallelUtil;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static helpers and nested types. In a key, the day fills the units and tens digits,
 * the month the hundreds and thousands, and the year everything above.
 */
public final class FileGrouping {
    /**
     * Bit flags for unixTimeToKey's keyParts; combine them with | to choose which date parts enter
     * the key, e.g. KEY_YEAR_MONTH (3) gives keys like 20240300 with the day zeroed.
     */
    public static final int KEY_YEAR = 1;
    public static final int KEY_MONTH = 2;
    public static final int KEY_YEAR_MONTH = KEY_YEAR | KEY_MONTH;
    public static final int KEY_DAY = 4;
    public static final int KEY_YEAR_MONTH_DAY = KEY_YEAR | KEY_MONTH | KEY_DAY;

    /**
     * Drops month and day by integer division: 20240315 becomes 20240000.
     */
    public static int toYearKey(int key) {
        return (key / 10000) * 10000;
    }

    /**
     * Drops only the day: 20240315 becomes 20240300, which is how
     * getTimestampsOfGroupFromYearMonthKey matches day groups to a month.
     */
    public static int toYearMonthKey(int key) {
        return (key / 100) * 100;
    }

    public static int getYearFromKey(int key) {
        return key / 10000;
    }

    /**
     * Reads the two month digits; months are zero-based, so 0 is January. A value outside 0..11,
     * such as the 12 that unixTimeToKey produces when no month matched, is logged and clamped to
     * the nearest bound.
     */
    public static int getMonthFromKey(int key) {
        int monthKey = (key / 100) % 100;
        if (monthKey > 11 || monthKey < 0) {
            Logger.error("Invalid month key: " + monthKey);
            if (monthKey > 11) return 11;
            return 0;
        }
        return monthKey;
    }

    /**
     * Converts the time to a year-month key and accepts it when the year lies in 1601..2120;
     * getMonthFromKey has already clamped the month into 0..11.
     */
    public static boolean isTimeStampValid(long time) {
        int key = unixTimeToKey(time, KEY_YEAR_MONTH);
        int month = getMonthFromKey(key);
        if (month < 0 || month > 11) return false;
        int year = getYearFromKey(key);
        if (year < 1601 || year > 2120) return false;
        return true;
    }

    public static int timestampToYearMonthKey(long timestamp) {
        return unixTimeToKey(timestamp, KEY_YEAR_MONTH);
    }

    /**
     * Splits the seconds since 1601 into 400-, 100-, 4- and 1-year spans of the Gregorian calendar
     * in turn, then finds the month from the day of year using the cumulative table at the end of
     * the class. Trace for 0 (1970-01-01): 134774 days gives cycle 0, then century 3 (109572 days)
     * leaving 25202, then quadrennium 17 (24837) leaving 365, then year 1 leaving 0, so the year
     * is 1601+300+68+1 = 1970, month 0, day 1, and KEY_YEAR_MONTH_DAY yields 19700001.
     */
    public static int unixTimeToKey(long unixSeconds, int keyParts) {
        int year = 0;
        // Month 12, day 1 are used when the day lies past the end of the table
        int month = 12;
        int day = 1;
        // Windows NT file times count from January 1, 1601 UTC, but Unix defines epoch
        // as January 1, 1970 UTC, so we convert to NT time by adding the 134774 days in between.
        long secondsInNTEpoch = unixSeconds + 134774L * 24L * 60L * 60L;
        // Extract 400-year cycles
        long secondsInCycle = 146097L * 24L * 60L * 60L;
        int cycle = (int) (secondsInNTEpoch / secondsInCycle);
        long secondsFromCycleStart = secondsInNTEpoch % secondsInCycle;
        // Extract 100-year cycles
        secondsInCycle = 36524L * 24L * 60L * 60L;
        int century = (int) (secondsFromCycleStart / secondsInCycle);
        if (century > 3) century = 3; // The last day of a 400-year cycle belongs to its fourth century
        secondsFromCycleStart -= (long)century * secondsInCycle;
        // Extract 4-year cycles
        secondsInCycle = 1461L * 24L * 60L * 60L;
        int quadrennium = (int) (secondsFromCycleStart / secondsInCycle);
        if (quadrennium > 24) quadrennium = 24; // Clamp to the last 4-year cycle of the century
        secondsFromCycleStart -= (long)quadrennium * secondsInCycle;
        // Extract 1-year cycles
        secondsInCycle = 365L * 24L * 60L * 60L;
        year = (int) (secondsFromCycleStart / secondsInCycle);
        if (year > 3) year = 3; // The last day of a leap year belongs to the fourth year
        secondsFromCycleStart -= (long)year * secondsInCycle;
        // Extract 1-second cycles
        secondsInCycle = 1L;
        // Less than 366 days of seconds remain here, so the value fits an int.
        int seconds = (int) (secondsFromCycleStart / secondsInCycle);
        // Days since January 1st of current year
        int days = (seconds / (24*60*60));

        // Each index counts from 1601, the first year of a 400-year cycle, so the fourth year of
        // every 4-year span is the candidate leap year (1604, 1608, ...).
        year = 1601 + (cycle * 400) + (century * 100) + (quadrennium * 4) + year;

        // Gregorian rule: divisible by 4, except centuries not divisible by 400, so 1700 is a
        // common year and 2000 is a leap year.
        boolean isLeapYear = (year%4==0) && ((year%100!=0) || (year%400==0));
        int[] daysSinceJan1st = FileGrouping.daysSinceJan1st[isLeapYear ? 1 : 0];

        // Finds the first month whose following start exceeds days; for day 59 of a leap year, 59
        // < 60 at i=2 gives month 1 and day 59-31+1 = 29, that is 29 February.
        for (int i = 1; i < daysSinceJan1st.length; i++) {
            if (days < daysSinceJan1st[i]) {
                month = i-1;
                day = days - daysSinceJan1st[i-1] + 1;
                break;
            }
        }
        // Only the requested parts are added, so unset parts stay zero: 1970-01-01 with
        // KEY_YEAR_MONTH gives 19700000.
        int key = 0;
        if(0 != (keyParts & KEY_YEAR)) {
            key += year * 10000;
        }
        if(0 != (keyParts & KEY_MONTH)) {
            key += month * 100;
        }
        if(0 != (keyParts & KEY_DAY)) {
            key += day;
        }
        return key;
    }

    /**
     * Builds the same packed layout by hand; the month must be zero-based to match keys from
     * unixTimeToKey.
     */
    public static int getDayKey(int year, int month, int day) {
        return (year * 10000) + (month * 100) + day;
    }

    public static int getMonthKey(int year, int month) {
        return (year * 10000) + (month * 100);
    }

    public static int getYearKey(int year) {
        return (year * 10000);
    }

    /**
     * One bucket of files sharing a key; it is a mutable ArrayList whose order is newest first
     * once sort has run.
     */
    public static class Group extends ArrayList<FileObject> implements AbstractGroup {
        public final int key;

        public Group(int key) {
            this.key = key;
        }

        public Group(Group other) {
            super(other);
            this.key = other.key;
        }

        /**
         * Copies the values of the sparse array and sorts them straight away.
         */
        public Group(int key, SparseArray<FileObject> files) {
            super(files.valueList());
            this.key = key;
            sort();
        }

        /**
         * Orders by creationTime descending, breaks ties by modificationTime descending, then by
         * name ascending.
         */
        public void sort() {
            Collections.sort(this, (f1, f2) -> {
                int cmp = -Double.compare(f1.creationTime, f2.creationTime);
                if(cmp == 0) {
                    cmp = -Double.compare(f1.modificationTime, f2.modificationTime);
                }
                if(cmp == 0) {
                    return f1.name.compareTo(f2.name);
                }
                else {
                    return cmp;
                }
            });
        }

        /**
         * The group key doubles as its identity for Identifiable.
         */
        @Override
        public long getId() {
            return key;
        }

        /**
         * Equal only for the same runtime class, size and key, with equal elements in the same
         * order, so two groups holding the same files in another order differ.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            else if(obj == this) {
                return true;
            }
            else if(getClass() != obj.getClass()) {
                return false;
            }
            else {
                Group other = (Group)obj;
                if(size() != other.size()) {
                    return false;
                }
                else if(key != other.key) {
                    return false;
                }
                else {
                    for(int i = 0, n = size(); i < n; ++i) {
                        if(!Objects.equal(get(i), other.get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Minimal view of a group that groupings need: an id used for ordering and lookup, and a size.
     */
    public static interface AbstractGroup<T> extends Identifiable {
        @Override
        public long getId();

        public int size();
    }

    /**
     * Keeps groups in two forms: an ordered list for index access and a sparse array for lookup by
     * key.
     */
    public static class BasicGrouping<TGroup extends AbstractGroup> implements AbstractGrouping<TGroup> {
        protected final ArrayList<TGroup> groups;
        protected final SparseArray<TGroup> groupsByKey;

        public BasicGrouping() {
            groups = new ArrayList<>();
            groupsByKey = SparseArray.of();
        }

        /**
         * Takes the sparse array's values as the ordered list and sorts it by descending id, so
         * the newest date comes first.
         */
        public BasicGrouping(SparseArray<TGroup> groups) {
            this.groups = groups.valueList();
            this.groupsByKey = groups.freeze();
            Collections.sort(this.groups, (group1, group2) -> (int) (group2.getId() - group1.getId()));
        }

        @Override
        public int groupCount() {
            return groups.size();
        }

        @Override
        public TGroup groupAtIndex(int index) {
            return groups.get(index);
        }

        @Override
        public TGroup groupForKey(long key) {
            return groupsByKey.get(key);
        }

        /**
         * Both this and toList return the internal list itself, so changes made through it reach
         * the grouping.
         */
        @Override
        public Iterable<TGroup> iterGroups() {
            return groups;
        }

        @Override
        public List<TGroup> toList() {
            return groups;
        }

        /**
         * Compares runtime class, group count and each pair of groups at the same index with their
         * equals; the key map is not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            else if(obj == this) {
                return true;
            }
            else if(getClass() != obj.getClass()) {
                return false;
            }
            else {
                BasicGrouping other = (BasicGrouping)obj;
                if(groupCount() != other.groupCount()) {
                    return false;
                }
                else {
                    for(int i = 0, n = groupCount(); i < n; ++i) {
                        if(!Objects.equal(groupAtIndex(i), other.groupAtIndex(i))) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Read-only access to groups by position or by key; the ObjectiveCName annotations set the
     * selector names J2ObjC uses for the translated methods.
     */
    public static interface AbstractGrouping<TGroup> {
        public int groupCount();
        @ObjectiveCName("groupAtIndex:")
        public TGroup groupAtIndex(int index);
        @ObjectiveCName("groupForKey:")
        public TGroup groupForKey(long key);
        public Iterable<TGroup> iterGroups();
        public List<TGroup> toList();
    }

    /**
     * Presents all files of all groups as one flat list, in group order and then in-group order;
     * mutating List methods throw UnsupportedOperationException.
     */
    public static class Grouping extends BasicGrouping<Group> implements List<FileObject> {
        /**
         * Cached total file count; -1 means size has not computed it yet.
         */
        private int fileCount = -1;
        /**
         * offsets[i] is the flat index of the first file of group i, fixed at construction.
         */
        private final int[] offsets;
        /**
         * Index of the group that get resolved last, tried first on the next call; -1 means none
         * yet.
         */
        private final AtomicInteger lastGroup = new AtomicInteger(-1);

        /**
         * Empty grouping with no groups and no offsets, so get always throws.
         */
        public Grouping() {
            super();
            offsets = new int[0];
        }

        /**
         * Computes running offsets after the superclass has sorted the groups; group sizes 3, 5
         * and 2 give offsets 0, 3 and 8.
         */
        public Grouping(SparseArray<Group> groups) {
            super(groups);
            final int n =  this.groups.size();
            offsets = new int[n];
            int offset = 0;
            for(int i = 0; i < n; ++i) {
                offsets[i] = offset;
                offset += this.groups.get(i).size();
            }
        }

        /**
         * Returns index of a {@code FileObject} with the  {@code id} in the file grouping.
         * If file does not exist, the method returns -1.
         */
        @ObjectiveCName("indexOfFileWithId:")
        public int indexOfFileWithId(final long id){
            // Linear scan that counts flat positions, giving the same index that get accepts.
            int index = 0;
            final int groupCount =  this.groups.size();
            for(int i = 0; i < groupCount; ++i) {
                final Group group = this.groups.get(i);
                final int groupSize = group.size();
                for (int j = 0; j < groupSize; j++) {
                    FileObject file = group.get(j);
                    if(file.id == id){
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Returns {@code FileObject} with the  {@code id} in the file grouping.
         * If file does not exist, the method returns null/nil.
         */
        @ObjectiveCName("findFileWithId:")
        public FileObject fileWithId(final long id){
            // Same scan as indexOfFileWithId, but returns the object; the first match in flat
            // order wins.
            final int groupCount =  this.groups.size();
            for(int i = 0; i < groupCount; ++i) {
                final Group group = this.groups.get(i);
                final int groupSize = group.size();
                for (int j = 0; j < groupSize; j++) {
                    FileObject file = group.get(j);
                    if(file.id == id){
                        return file;
                    }
                }
            }
            return null;
        }

        /**
         * Returns id of the {@code FileObject} that comes after the file with  {@code id} in the file grouping.
         * If there is no next file, this method returns -1.
         */
        @ObjectiveCName("nextFileIdToId:")
        public long nextFileIdToId(final long id){
            // A missing id gives -1 + 1 = 0, so the first file's id is returned whenever the
            // grouping has files.
            final int index = 1 + indexOfFileWithId(id);
            if(index < size()){
                final FileObject nextFile = get(index);
                return nextFile.getId();
            }
            // No next file
            return -1;
        }

        /**
         * Returns id of the {@code FileObject} that comes before the file with {@code id} in the file grouping.
         * If there is no previous file or the file does not exist, this method returns -1.
         */
        @ObjectiveCName("previousFileIdToId:")
        public long previousFileIdToId(final long id){
            // A missing id gives -2 and the first file gives -1, and both end in -1.
            final int index = indexOfFileWithId(id) - 1;
            if(index > -1){
                final FileObject previousFile = get(index);
                return previousFile.getId();
            }
            // No previous file
            return -1;
        }

        /**
         * Returns a list of the {@code FileObject} ids in between and including {@code fromId} and {@code toId}.
         */
        @ObjectiveCName("fileIdsBetween:andId:")
        public List<Long> fileIdsBetween(final long fromId, final long toId){
            // The two ids may come in either order; the swap makes start the smaller flat index.
            int start = indexOfFileWithId(fromId);
            int end = indexOfFileWithId(toId);
            if(start > end) {
                final int x = end;
                end = start;
                start = x;
            }
            final List<Long> files = new ArrayList<>();

            // If either id is missing, one index is -1 and after the swap start is negative, so
            // the result is empty. Otherwise the ids from start to end inclusive come back in flat
            // order; indexes 7 and 3 give five ids.
            if(start >= 0) {
                for (int i = start; i <= end; i++) {
                    final FileObject fileObject = get(i);
                    files.add(fileObject.getId());
                }
            }
            return files;
        }

        /**
         *
         * @param nodeOfLocationService the node whose photos are counted
         * @param rootNode the root node; if it is not a root node, 0 is returned
         * @return number of photos between the node and the next node within the same month.
         */
        @ObjectiveCName("getPhotoCountFromNode:withRootNode:")
        public int getPhotoCountFromGroup (FastScrollerLocationSelector.FastScrollerLocationNode nodeOfLocationService, FastScrollerLocationSelector.FastScrollerLocationNode rootNode){
            // if the given root node is not root node
            if(!rootNode.isRootNode()){
                return 0;
            }

            // Four cases follow from whether a next node exists within the month and whether this
            // node is a location node; each counts timestamps of the node's year-month with the
            // helpers below.
            FastScrollerLocationSelector.FastScrollerLocationNode nextNode  = nodeOfLocationService.getNextNodeWithinMonthFromRoot(rootNode);
            int yearMonth = nodeOfLocationService.parseKeyToYearMonthKey();
            if(nextNode == null){
                // No next node within the month
                if(nodeOfLocationService.isLocationNode()){
                    // Counts the month's timestamps below this node's end timestamp.
                    return countOfPhotosWithinMonthFromTimeToStart(nodeOfLocationService.parseKeyToEndTimestamp(), yearMonth);
                }else{
                    // A non-location node with no successor counts every file of the month.
                    return getTimestampsOfGroupFromYearMonthKey(yearMonth).size();
                }
            }else{
                if(nodeOfLocationService.isLocationNode()){
                    // Counts timestamps from the next node's end timestamp up to, but not
                    // including, this node's end timestamp.
                    return countOfPhotosWithinMonthInBetween(nextNode.parseKeyToEndTimestamp(),nodeOfLocationService.parseKeyToEndTimestamp(), yearMonth);
                }else{
                    // Counts the month's timestamps at or after the next node's end timestamp.
                    return countOfPhotosWithinMonthFromTimeToEnd(nextNode.parseKeyToEndTimestamp(), yearMonth);
                }
            }
        }

        /**
         *
         * @param locationNode node of location
         * @param rootNode the root node; if it is not a root node, 0 is returned
         * @return the fraction of the node's photos that lie before the given timestamp
         */
        @ObjectiveCName("getPercentOffsetWithinLocationNode:withRootNode:toTimestamp:")
        public double getPercentOffsetWithinLocationNode(FastScrollerLocationSelector.FastScrollerLocationNode locationNode, FastScrollerLocationSelector.FastScrollerLocationNode rootNode, double timestamp){

            // Same four cases as getPhotoCountFromGroup: the total is the node's count, and the
            // passed count keeps the node's upper bound but starts at timestamp, so it counts the
            // node's files at or after it.
            if(!rootNode.isRootNode()){
                return 0;
            }
            int totalPhotoCount ,currentPassedPhotoCount = 0;
            FastScrollerLocationSelector.FastScrollerLocationNode nextLocationNode = locationNode.getNextNodeWithinMonthFromRoot(rootNode);
            int yearMonth = locationNode.parseKeyToYearMonthKey();
            if(nextLocationNode == null) {
                // No next node within the month
                if (locationNode.isLocationNode())  {

                    totalPhotoCount = countOfPhotosWithinMonthFromTimeToStart(locationNode.parseKeyToEndTimestamp(), yearMonth);
                    currentPassedPhotoCount = countOfPhotosWithinMonthInBetween(timestamp,locationNode.parseKeyToEndTimestamp(), yearMonth);
                }else{
                    totalPhotoCount = getTimestampsOfGroupFromYearMonthKey(yearMonth).size();
                    currentPassedPhotoCount += countOfPhotosWithinMonthFromTimeToEnd(timestamp, yearMonth) ;
                }

            }else{
                if (locationNode.isLocationNode())  {
                    totalPhotoCount = countOfPhotosWithinMonthInBetween(nextLocationNode.parseKeyToEndTimestamp(), locationNode.parseKeyToEndTimestamp() , yearMonth);
                    currentPassedPhotoCount = countOfPhotosWithinMonthInBetween(timestamp, locationNode.parseKeyToEndTimestamp(), yearMonth );
                }else {
                    totalPhotoCount = countOfPhotosWithinMonthFromTimeToEnd(nextLocationNode.parseKeyToEndTimestamp(), yearMonth);
                    currentPassedPhotoCount = countOfPhotosWithinMonthFromTimeToEnd(timestamp, yearMonth);
                }
            }
            // An empty node gives 0 instead of dividing by zero. Otherwise one is taken off the
            // passed count: total 10 and passed 4 give 3/10 = 0.3, and passed 0 or 1 both give 0.
            if(totalPhotoCount == 0){
                return 0;
            }else{
                return Math.max(currentPassedPhotoCount-1, 0) / (double)totalPhotoCount;
            }
        }

        @ObjectiveCName("getTimestampsOfGroupFromYearMonthKey:")
        public List<Double> getTimestampsOfGroupFromYearMonthKey(int key){
            final List <Double> timestamps = new ArrayList<>();
            for (int i = 0; i < this.groups.size(); i++) {
                Group group = this.groups.get(i);
                if(toYearMonthKey(group.key) == key) {
                    for (int f = 0; f < group.size(); f++) {
                        FileObject file = group.get(f);
                        timestamps.add(file.getTimeStamp());
                    }
                }
            }
            return timestamps;
        }

        @ObjectiveCName("countOfPhotosWithinMonthFromTimeToEnd:forYearMonthKey:")
        public int countOfPhotosWithinMonthFromTimeToEnd (double startTime, int yearMonthKey){
            int photoCount = 0;
            final List <Double> photoTimestamps = getTimestampsOfGroupFromYearMonthKey(yearMonthKey);
            for (int f = 0; f < photoTimestamps.size(); f++) {
                double metaTimestamp = photoTimestamps.get(f);
                if (metaTimestamp >= startTime) {
                    photoCount += 1;
                } else {
                    break;
                }
            }
            return photoCount;
        }
        @ObjectiveCName("countOfPhotosWithinMonthFromTimeToStart:forYearMonthKey:")
        public int countOfPhotosWithinMonthFromTimeToStart (double endTime,  int yearMonthKey){
            return getTimestampsOfGroupFromYearMonthKey(yearMonthKey).size() - countOfPhotosWithinMonthFromTimeToEnd(endTime, yearMonthKey);
        }
        @ObjectiveCName("countOfPhotosWithinMonthFromStart:toEnd:forYearMonthKey:")
        public int countOfPhotosWithinMonthInBetween (double startTime, double endTime, int yearMonthKey){
            if(endTime < startTime){
                Logger.debug("endTime should be always larger than startTime");
                return 0;
            }
            int photoCount = 0;
            final List <Double> photoTimestamps = getTimestampsOfGroupFromYearMonthKey(yearMonthKey);
            for(int f = 0; f < photoTimestamps.size(); f++){
                // Timestamps at or above endTime are skipped, and the loop ends at the first one
                // below startTime, again assuming descending order.
                double fileTimestamp = photoTimestamps.get(f);
                if( fileTimestamp < endTime && fileTimestamp >= startTime) {
                    photoCount += 1;
                }else{
                    // already passed the range
                    if(fileTimestamp < startTime){
                        break;
                    }
                }
            }
            return photoCount;
        }


        /**
         * Builds a new list by concatenating the groups, so the result does not share storage with
         * the grouping.
         */
        public ArrayList<FileObject> toArrayList() {
            ArrayList<FileObject> list = new ArrayList<>();
            for(int i = 0, n = groups.size(); i < n; ++i) {
                list.addAll(groups.get(i));
            }
            return list;
        }

        /**
         * Regroups every file under new key parts, e.g. day groups into month groups with
         * KEY_YEAR_MONTH. Files join their new groups in the current flat order; unlike
         * calcGroups, no per-group sort runs before the new Grouping orders the groups by key.
         */
        public Grouping reshape(int keyParts) {
            SparseArray<Group> groups = new SparseArray<>();
            for(int i = 0, n = this.groups.size(); i < n; ++i) {
                Group group = this.groups.get(i);
                for(int j = 0, nn = group.size(); j < nn; ++j) {
                    FileObject file = group.get(j);
                    int key = unixTimeToKey((long)file.creationTime, keyParts);
                    Group group2 = groups.get(key);
                    if(group2 == null) {
                        group2 = new Group(key);
                        groups.put(key, group2);
                    }
                    group2.add(file);
                }
            }
            return new Grouping(groups);
        }

        /**
         * Binary search over the groups, which are sorted by descending key.
         */
        public int getInsertionPoint(int key) {
            // Because keys descend, a larger middle key moves the search right. The result is the
            // last probed index: the matching group when there is one, otherwise a group next to
            // where key would fall. With keys 20240300, 20240100, 20230500 and key 20240200, the
            // probes are 1 then 0, returning 0; an empty grouping returns 0.
            int r = groups.size() - 1;
            int i = 0;
            int x = 0;
            while(i <= r) {
                x = (i + r) / 2;
                double y = groups.get(x).key;
                if(y > key) {
                    i = x + 1;
                }
                else if(y < key) {
                    r = x - 1;
                }
                else {
                    break;
                }
            }
            return x;
        }

        @Override
        public synchronized int size() {
            int n = fileCount;
            if(n < 0) {
                n = 0;
                for(int i = 0, nn = groups.size(); i < nn; ++i) {
                    n += groups.get(i).size();
                }
                fileCount = n;
            }
            return n;
        }

        @Override
        public boolean isEmpty() {
            // Tests the group list, not the file count; groups from calcGroups and reshape always
            // hold at least one file, so there the two agree.
            return groups.isEmpty();
        }

        @Override
        public FileObject get(int index) {
            // Resolves a flat index in two steps: first the cached group from lastGroup, then a
            // binary search on offsets narrowed to the side the cache ruled out. With offsets 0,
            // 3, 8, sizes 3, 5, 2 and index 9, probe 1 covers 3..7 so min becomes 2, and probe 2
            // covers 8..9 and returns element 1 of group 2, caching 2.
            int max = groups.size() - 1;
            int min = 0;
            int gi = lastGroup.get();
            if(gi >= 0) {
                int offset = offsets[gi];
                if(index >= offset) {
                    Group group = groups.get(gi);
                    int groupIndex = index - offset;
                    if(groupIndex < group.size()) {
                        return group.get(groupIndex);
                    }
                    else {
                        min = gi + 1; // Cache index was invalid, so search after.
                    }
                }
                else {
                    max = gi - 1; // Cache index was invalid, so search before.
                }
            }
            while(min <= max) {
                int i = (min + max) / 2;
                int offset = offsets[i];
                if(index < offset) {
                    max = i - 1;
                }
                else {
                    Group group = groups.get(i);
                    if(index >= offset + group.size()) {
                        min = i + 1;
                    }
                    else {
                        // The cache holds only an index; each use is rechecked against offsets and
                        // the group size before an element is returned.
                        if(i != gi) {
                            lastGroup.set(i);
                        }
                        return group.get(index - offset);
                    }
                }
            }
            // Reached for negative indexes, for indexes at or past size(), and for any index on an
            // empty grouping.
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int indexOf(Object obj) {
            // Uses each group's equals-based indexOf and adds the sizes of the groups before the
            // hit.
            int offset = 0;
            for(int i = 0, n = groups.size(); i < n; ++i) {
                Group group = groups.get(i);
                int index = group.indexOf(obj);
                if(index >= 0) {
                    return offset + index;
                }
                offset += group.size();
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object obj) {
            // Searches groups from the back. Once the last occurrence is found in group g, offset
            // starts at its local index and the sizes of groups g-1 down to 0 are added. Sizes 3,
            // 5, 2 with a hit at local index 1 of group 1 give 1 + 3 = 4; no hit leaves -1.
            int offset = -1;
            for(int i = groups.size() - 1; i >= 0; --i) {
                Group group = groups.get(i);
                if(offset < 0) {
                    int index = group.lastIndexOf(obj);
                    if(index >= 0) {
                        offset = index;
                    }
                }
                else {
                    offset += group.size();
                }
            }
            return offset;
        }

        @Override
        public boolean contains(Object obj) {
            return indexOf(obj) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> coll) {
            for(Object item : coll) {
                if(!contains(item)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Zero-length array, so toArray() allocates a correctly sized one; for an empty grouping
         * this same shared array is returned.
         */
        private static final FileObject[] emptyArray = new FileObject[0];

        @Override
        public Object[] toArray() {
            return toArray(emptyArray);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            // The argument is cast to FileObject[], so it must be of that type; it is filled when
            // large enough, otherwise a new array of size() elements is made.
            int n = size();
            FileObject[] a = (FileObject[])array;
            if(n > a.length) {
                a = new FileObject[n];
            }
            int k = 0;
            for(int i = 0, nn = groups.size(); i < nn; ++i) {
                Group group = groups.get(i);
                for(int j = 0, nnn = group.size(); j < nnn; ++j) {
                    a[k++] = group.get(j);
                }
            }
            // As the List contract requires, the slot after the last file is set to null when the
            // given array is longer.
            if(k < a.length) {
                a[k] = null;
            }
            return (T[])a;
        }

        @Override
        public List<FileObject> subList(int fromIndex, int toIndex) {
            // Returns a copy, not a view; each element goes through get, so an out-of-range index
            // throws IndexOutOfBoundsException.
            ArrayList<FileObject> list = new ArrayList<>();
            for(int i = fromIndex; i < toIndex; ++i) {
                list.add(get(i));
            }
            return list;
        }

        @Override
        public Iterator<FileObject> iterator() {
            // Walks groups and files by index. hasNext moves to the next group when the current
            // one is used up and stores the element for next, so repeated hasNext calls do not
            // advance.
            return new Iterator<FileObject>() {
                int groupIndex = 0;
                int fileIndex = 0;
                FileObject next = null;

                @Override
                public boolean hasNext() {
                    if(groupIndex >= groups.size()) {
                        return false;
                    }
                    Group group = groups.get(groupIndex);
                    if(fileIndex >= group.size()) {
                        ++groupIndex;
                        fileIndex = 0;
                        if(groupIndex >= groups.size()) {
                            return false;
                        }
                        group = groups.get(groupIndex);
                    }
                    next = group.get(fileIndex);
                    return true;
                }

                @Override
                public FileObject next() {
                    if(!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // The position only moves here, after hasNext has confirmed and stored the
                    // element.
                    ++fileIndex;
                    return next;
                }
            };
        }

        /**
         * The flat view is read-only: every mutator and both listIterator forms throw.
         */
        @Override
        public boolean add(FileObject e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends FileObject> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(int index, Collection<? extends FileObject> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileObject set(int index, FileObject element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(int index, FileObject element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileObject remove(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListIterator<FileObject> listIterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListIterator<FileObject> listIterator(int index) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds sorted groups and wraps them in a Grouping, which orders them by descending key.
     */
    public static Grouping calcGrouping(Iterable<FileObject> files, int keyParts) {
        return new Grouping(calcGroups(files, keyParts));
    }

    public static SparseArray<Group> calcGroups(Iterable<FileObject> files, int keyParts) {
        SparseArray<Group> groups = new SparseArray<>();
        for(FileObject file : files) {
            // creationTime is truncated to whole seconds before conversion, and the conversion
            // applies no time zone, so files are bucketed by their UTC date.
            int key = unixTimeToKey((long)file.creationTime, keyParts);
            Group group = groups.get(key);
            if(group == null) {
                group = new Group(key);
                groups.put(key, group);
            }
            group.add(file);
        }
        // Each group is sorted newest first on its own; groups share no state, so they are sorted
        // in parallel.
        ParallelUtil.parallelForEach(groups.valueList(), (group) -> group.sort());
        return groups;
    }

    /**
     * Cumulative day counts at the start of each month, with row 0 for common years and row 1 for
     * leap years; the 13th entry is the year length and ends the month search in unixTimeToKey.
     */
    private static final int[][] daysSinceJan1st = new int[][] {
            {0, 31, 59,  90, 120, 151, 181, 212, 243, 273, 304, 334, 365},
            {0, 31, 60,  91, 121, 152, 182, 213, 244, 274, 305, 335, 366},
    };
}
