/*
 * Computes how much storage a user would need to buy, together with used and maximum quota, from
 * five settings and the full timeline file grouping. When both the experiment and files-loaded
 * flags are set, required space is zero in simple mode. Otherwise it is the total size of files
 * with an asset id, minus those already remote, blacklisted or over 8 GiB. In any other case the
 * shared sentinel with all fields at -1 is returned. Optional debug logging reports per-type
 * totals and large size-estimate mismatches, logging each file name at most once.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.TimelineState;
import capture.lib.util.MiscUtil;

import java.util.HashSet;

public class BuyStorageInfo {
    /**
     * Static switch shared by every call; turns on both the per-file and the summary debug output.
     */
    public static boolean loggingEnabled;

    public final long requiredSpace;
    public final long usedSpace;
    public final long maxSpace;
    /**
     * Sentinel returned whenever the feature flags are not both set; its -1 fields stand for "not
     * computed".
     */
    private static final BuyStorageInfo uninitialized = new BuyStorageInfo();

    /**
     * Inputs reach computeInfo in this order, and each setting falls back to the default shown
     * here when unset.
     */
    public static final Selector<BuyStorageInfo> selector = MappingSelector.map(
            SettingSelector.setting(1280L, false),
            SettingSelector.setting(1181L, false),
            SettingSelector.setting(1090L, 0L),
            SettingSelector.setting(1080L, 1L),
            SettingSelector.setting(1040L, false),
            TimelineState.allFilesSelector,
            BuyStorageInfo::computeInfo);

    public static BuyStorageInfo computeInfo(Boolean buyStorageExperimentEnabled,
                                                       Boolean buyStorageFilesLoaded,
                                                       Long usedQuota,
                                                       Long maxQuota,
                                                       Boolean detailedCalculationEnabled,
                                                       FileGrouping.Grouping allFiles) {
        // Auto-unboxing here throws NullPointerException if either flag selector yields null.
        if (buyStorageExperimentEnabled && buyStorageFilesLoaded) {
            if (!detailedCalculationEnabled) {
                // Simple mode reports no required space and only forwards the two quota values.
                return new BuyStorageInfo(0, usedQuota, maxQuota);
            } else {
                long sumSafeOrBlacklistedOrTooLargeSize = 0;
                long sumAssetSize = 0;
                long estimatedSize = 0;

                // Per-category running totals: the r variables add real sizes and the e variables
                // add estimates. They feed only the debug log line.
                long rj = 0;
                long ej = 0;
                long rh = 0;
                long eh = 0;
                long rv = 0;
                long ev = 0;

                for (FileObject file : allFiles) {
                    if (file.assetId != null) {
                        long assetSize = file.getSize();
                        long estimatedAssetSize = file.getSizeEstimate();

                        // A known positive size is used as-is; a size of zero or below falls back
                        // to the estimate, which also counts toward estimatedSize. Example: size 0
                        // and estimate 3 MB put 3 MB in sumAssetSize and 3 MB in estimatedSize.
                        long sizeForInclusion = assetSize;
                        if (assetSize <= 0) {
                            sizeForInclusion = estimatedAssetSize;
                            estimatedSize += estimatedAssetSize;
                        }

                        sumAssetSize += sizeForInclusion;

                        // 8589934592 bytes = 8 GiB
                        if (file.hasRemoteId() || file.isBlacklisted() || file.getSize() > 8589934592L) {
                            sumSafeOrBlacklistedOrTooLargeSize += sizeForInclusion;
                        }

                        // Asset type 2 goes to the v totals, names ending in .heic (any case) go
                        // to the h totals, and all other files go to j. These totals add the raw
                        // size even when it is zero or negative.
                        if (file.getAssetType() == 2) {
                            rv += assetSize;
                            ev += estimatedAssetSize;
                        } else if (file.name.toLowerCase().endsWith(".heic")) {
                            rh += assetSize;
                            eh += estimatedAssetSize;
                        } else {
                            rj += assetSize;
                            ej += estimatedAssetSize;
                        }

                        long estimateDiff = assetSize - estimatedAssetSize;
                        // Logs when the real size is positive and differs from the estimate by
                        // more than a third of it. Example: real 9 MB and estimate 5 MB give a
                        // difference of 4 MB, which is over 3 MB, so it is logged.
                        if (loggingEnabled && assetSize > 0 && Math.abs(estimateDiff) > assetSize / 3) {
                            // The static set is never cleared, so each file name is logged at most
                            // once for as long as the class stays loaded.
                            if (!BuyStorageInfo.loggedDiscrepancies.contains(file.name)) {
                                BuyStorageInfo.loggedDiscrepancies.add(file.name);
                                Logger.debug("buy est=" + MiscUtil.createMegabyteSizeStringFromBytes(estimatedAssetSize, 1)
                                        + " real=" + MiscUtil.createMegabyteSizeStringFromBytes(assetSize, 1));
                            }
                        }
                    }
                }

                if (BuyStorageInfo.loggingEnabled) {
                    Logger.debug("buy sumAssetSize=" + MiscUtil.createMegabyteSizeStringFromBytes(sumAssetSize, 1)
                    + " sumSafeOrBlacklistedOrTooLargeSize=" + MiscUtil.createMegabyteSizeStringFromBytes(sumSafeOrBlacklistedOrTooLargeSize, 1)
                    + " estimatedSize=" + MiscUtil.createMegabyteSizeStringFromBytes(estimatedSize, 1)
                    + " rv=" + MiscUtil.createMegabyteSizeStringFromBytes(rv, 1)
                    + " rh=" + MiscUtil.createMegabyteSizeStringFromBytes(rh, 1)
                    + " rj=" + MiscUtil.createMegabyteSizeStringFromBytes(rj, 1)
                    + " ev=" + MiscUtil.createMegabyteSizeStringFromBytes(ev, 1)
                    + " eh=" + MiscUtil.createMegabyteSizeStringFromBytes(eh, 1)
                    + " ej=" + MiscUtil.createMegabyteSizeStringFromBytes(ej, 1));
                }
                // Example: 10 GB of included assets, of which 7 GB are remote, blacklisted or too
                // large, gives 3 GB of required space.
                return new BuyStorageInfo(sumAssetSize - sumSafeOrBlacklistedOrTooLargeSize, usedQuota, maxQuota);
            }
        }
        return uninitialized;
    }

    private BuyStorageInfo() {
        this.maxSpace = -1;
        this.usedSpace = -1;
        this.requiredSpace = -1;
    }

    private BuyStorageInfo(long requiredSpace, long usedSpace, long maxSpace) {
        this.requiredSpace = requiredSpace;
        this.usedSpace = usedSpace;
        this.maxSpace = maxSpace;
    }

    /**
     * Compares all three fields by value and requires the exact same class rather than a subclass.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!o.getClass().equals(this.getClass())) return false;
        BuyStorageInfo that = (BuyStorageInfo)o;
        return this.requiredSpace == that.requiredSpace &&
                this.usedSpace == that.usedSpace &&
                this.maxSpace == that.maxSpace;
    }

    private final static HashSet<String> loggedDiscrepancies = new HashSet<>();

}
