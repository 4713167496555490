/*
 * Turns app state into persistent system notifications for downloads and for freeing up space,
 * plus a one-shot notification when either one finishes. Static selectors map state into
 * NotificationInfo values. Each of the two NotificationUpdater instances compares the newly
 * selected value with the last one it saw, and on a change it prepares a Delegate call.
 * selectDerivedState prepares both against a SelectorContext and returns a Runnable that makes the
 * prepared calls later. stopService sets a flag that turns any such pending Runnable into a no-op,
 * and it hides both persistent notifications.
 */
package capture.lib.services;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSelectors;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.ArrayList;

public class PersistentNotificationService implements UpdateCoordinator.Updater {

    /**
     * Immutable description of one notification. When shouldBeShown is false it marks a hidden
     * state that carries only id and channel. NotificationUpdater relies on equals to tell whether
     * anything changed.
     */
    public static class NotificationInfo {
        public final int id;
        public final boolean shouldBeShown;
        public final String title;
        public final String message;
        public final String action;
        public final String actionTitle;
        public final String defaultAction;
        public final String channel;
        public final Double progress;

        // Empty notification
        NotificationInfo(int id, String channel) {
            this.id = id;
            // Selectors return one shared hidden instance per channel, so a state that stays
            // hidden compares equal to the previous one and produces no delegate call.
            this.shouldBeShown = false;
            this.title = "";
            this.message = "";
            this.action = null;
            this.actionTitle = null;
            this.defaultAction = null;
            this.channel = channel;
            this.progress = null;
        }

        NotificationInfo(int id, String title, String message, String action, String actionTitle, String defaultAction, String channel, Double progress) {
            this.id = id;
            this.shouldBeShown = true;
            this.title = title;
            this.message = message;
            this.action = action;
            this.actionTitle = actionTitle;
            this.defaultAction = defaultAction;
            this.channel = channel;
            this.progress = progress;
        }

        /**
         * Missing tags fall back to the given defaults, so a missing id reads as 0 and missing
         * strings read as empty.
         */
        public NotificationInfo(Unserializer u, byte[] data) {
            u.initObjectUnserialization(data);
            this.id = u.getInt(5, 0);
            this.shouldBeShown = u.getBoolean(10, false);
            this.title = u.getString(20, "");
            this.message = u.getString(30, "");
            this.action = u.getString(40, "");
            this.actionTitle = u.getString(41, "");
            this.defaultAction = u.getString(50, "");
            this.channel = u.getString(60, "");
            // -1 is the stored marker for no progress, and any negative value reads back as null;
            // a stored 0.4 stays 0.4.
            double p = u.getDouble(65, -1);
            this.progress = p < 0 ? null : p;
        }

        /**
         * Writes each field under the tag number that the unserializing constructor reads it from,
         * then returns a copy of the written bytes.
         */
        public byte[] serialize(Serializer s) {
            s.initObjectSerialization(1);
            s.putInt(5, this.id);
            s.putBoolean(10, this.shouldBeShown);
            s.putString(30, this.message);
            s.putString(20, this.title);
            s.putString(40, this.action);
            s.putString(41, this.actionTitle);
            s.putString(50, this.defaultAction);
            s.putString(60, this.channel);
            s.putDouble(65, this.progress == null ? -1 : this.progress);
            return s.copyWrittenBytes();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof NotificationInfo)) return false;
            NotificationInfo oth = (NotificationInfo)obj;

            // Compares every field, using null-tolerant checks for strings and progress, so even a
            // small progress step counts as a new state.
            return id == oth.id &&
                    shouldBeShown == oth.shouldBeShown &&
                    Objects.equal(title, oth.title) &&
                    Objects.equal(message, oth.message) &&
                    Objects.equal(action, oth.action) &&
                    Objects.equal(actionTitle, oth.actionTitle) &&
                    Objects.equal(defaultAction, oth.defaultAction) &&
                    Objects.equal(channel, oth.channel) &&
                    Objects.equal(progress, oth.progress);
        }
    }

    /**
     * Receives the calls prepared by NotificationUpdater: start and update take the full info,
     * stop takes only the id, and the one-shot call carries the finished message.
     */
    public interface Delegate {
        void maybeStartShowingNotification(NotificationInfo info);
        void maybeStopShowingNotification(int id);
        void updateNotification(NotificationInfo info);

        /** Shows a one-off notification (that isn't persistent) */
        void showOneShotNotification(NotificationInfo info);
    }

    public PersistentNotificationService(final Delegate _delegate, final PlatformDelegate _pd) {
        // This static field is read by freeUpSpaceNotificationSelector each time it maps, so a
        // service must be constructed before that selector is evaluated; a later instance replaces
        // it for all.
        platformDelegate = _pd;
        // The order of updaters fixes the order of delegate calls in the Runnable: downloads
        // first, then free-up-space. The last argument is the id that hide() stops.
        updaters.add(new NotificationUpdater(_delegate, downloadNotificationSelector, downloadFinishedNotificationSelector, downloadNotificationId));
        updaters.add(new NotificationUpdater(_delegate, freeUpSpaceNotificationSelector, freeUpSpaceFinishedNotificationSelector, deletionNotificationId));
    }

    /**
     * Setting stopped makes any Runnable already returned by selectDerivedState do nothing when it
     * runs.
     */
    public AsyncResult stopService() {
        stopped = true;
        for (NotificationUpdater updater : updaters) {
            updater.hide();
        }
        return AsyncResult.of(null);
    }

    public Runnable selectDerivedState(SelectorContext ctx) {
        boolean updated = false;

        // Every updater is prepared on each pass, even after one has reported a change, so each
        // keeps its last seen info current.
        for (NotificationUpdater updater : updaters) {
            if (updater.prepare(ctx))
                updated = true;
        }

        if (!updated) {
            return UpdateCoordinator.noop;
        }

        // The stopped check happens when the Runnable runs, not when it was built, so stopping in
        // between suppresses the calls.
        return () -> {
            if (stopped) return;

            for (NotificationUpdater updater : updaters) {
                updater.update();
            }
        };
    }

    /**
     * Shows percent progress while failures are fewer than the remaining downloads; once they
     * match, e.g. 4 failed of 4 remaining, it shows the retry message with the failed count.
     */
    private static String getDownloadMessage(int remaining, int failedDownloads, int progress) {
        if (failedDownloads < remaining) {
            return CaptureStrings.formatString("Sync_Notification_DownloadProgress", progress);
        }
        return CaptureStrings.formatString("Sync_Notification_RetryingDownloads", failedDownloads);
    }

    public final static int downloadNotificationId = 1001;
    public final static int downloadCompleteNotificationId = downloadNotificationId + 1;
    public final static int downloadCompleteWithErrorsNotificationId = downloadNotificationId + 2;
    public final static int downloadsCanceledNotificationId = downloadNotificationId + 3;
    private final static NotificationInfo hiddenDownloadNotification = new NotificationInfo(downloadNotificationId, "capture.photoDownloads");
    /**
     * Counts pending download files whose sync entry, looked up by the file's id, has failed at
     * least once. Files with no entry are not counted.
     */
    private final static Selector downloadRetryCountSelector = new MappingSelector2<SparseArray<SyncObject>, SparseArray<FileObject>, Integer>(SyncState.syncsByParentSelector, SyncState.pendingDownloadFilesSelector) {
        @Override
        public Integer map(SparseArray<SyncObject> syncs, SparseArray<FileObject> pendingFiles) {
            int count = 0;
            for (FileObject f : pendingFiles.values()) {
                SyncObject s = syncs.get(f.id);
                if (s != null && s.failureCount > 0) {
                    ++count;
                }
            }

            return count;
        }
    };
    private final static Selector downloadNotificationSelector = new MappingSelector5<Double, Integer, Integer, Integer, Integer, NotificationInfo>(
            SyncState.activeDownloadProgressSelector,
            downloadRetryCountSelector,
            SyncState.pendingDownloadFilesCountSelector,
            TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector,
            TimelineState.doneNonMasterDownloadFilesCountSelector) {
        @Override
        public NotificationInfo map(Double activeProgress, Integer failedDownloads, Integer remaining, Integer doneMaster, Integer doneNonMaster) {
            // Nothing left hides the notification. It also keeps the divisor below positive, as
            // long as the done counts are not negative.
            if (remaining <= 0) {
                return hiddenDownloadNotification;
            }

            // 3 master and 1 other file done, the active one at 0.5, and 4 remaining gives 4.5 / 8
            // = 0.5625, shown as 56 percent.
            double progress = (doneMaster + doneNonMaster + activeProgress) / (double) (doneMaster + doneNonMaster + remaining);
            String message = getDownloadMessage(remaining, failedDownloads, (int) (100 * progress));
            return new NotificationInfo(downloadNotificationId, message, "", "CANCEL_DOWNLOADS", CaptureStrings.getString("Sync_Notification_CancelDownloads"), null, "capture.photoDownloads", progress);
        }
    };
    /**
     * Picks the one-shot message shown after the download notification goes from shown to hidden.
     * Failures take priority; otherwise a requested count that differs from the downloaded count
     * selects the cancelled message.
     */
    private final static Selector downloadFinishedNotificationSelector = new MappingSelector3<Integer, Integer, Integer, NotificationInfo>(
            TimelineState.failedDownloadFileIdsSizeSelector,
            SettingSelector.setting(1450L, 0),
            TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector) {
        @Override
        public NotificationInfo map(Integer failedDownloads, Integer requested, Integer downloaded) {
            if (failedDownloads > 0) {
                String message = CaptureStrings.formatString("Cards_Download_complete_error_text", failedDownloads, requested);
                return new NotificationInfo(downloadCompleteWithErrorsNotificationId, message, "", null, null, null, "capture.photoDownloads", null);
            } else if (!requested.equals(downloaded)) {
                String message = CaptureStrings.getString("Cards_Download_cancel");
                return new NotificationInfo(downloadsCanceledNotificationId, message, "", null, null, null, "capture.photoDownloads", null);
            }

            String message = CaptureStrings.getString("Sync_Notification_DownloadComplete");
            return new NotificationInfo(downloadCompleteNotificationId, message, "", null, null, null, "capture.photoDownloads", null);
        }
    };

    public final static int deletionNotificationId = 1101;
    public final static int deletionCompleteNotificationId = deletionNotificationId + 1;

    private final static NotificationInfo hiddenFreeUpSpaceNotification = new NotificationInfo(deletionNotificationId, "capture.freeUpSpace");

    private final ArrayList<NotificationUpdater> updaters = new ArrayList<>();
    private boolean stopped;
    private static PlatformDelegate platformDelegate;

    /**
     * Shows deletion progress only while a deletion session is active and the platform name is not
     * iOS; otherwise it returns the shared hidden instance.
     */
    private static Selector freeUpSpaceNotificationSelector = new MappingSelector<FreeUpSpaceSelectors.DeletionReport, NotificationInfo>(FreeUpSpaceSelectors.deletionReportSelector) {
        @Override
        public NotificationInfo map(FreeUpSpaceSelectors.DeletionReport report) {
            if (!platformDelegate.getPlatform().equals("iOS") && report.isActiveDeletionSessionInProgress()) {
                // 30 deleted of 120 gives 0.25, shown as 25 percent.
                double progress = report.deletedCount / (double)report.countToDelete;
                String message = CaptureStrings.formatString("FreeUpSpace_Notification_ProgressMessage", (int)(100 * progress));
                return new NotificationInfo(deletionNotificationId, message, "", null, null, "GOTO_FREE_UP_SPACE", "capture.freeUpSpace", (Double)progress);
            }
            return hiddenFreeUpSpaceNotification;
        }
    };

    /**
     * Always yields the same shown success info, so every shown-to-hidden change of the
     * free-up-space notification is followed by this one-shot message.
     */
    private static Selector freeUpSpaceFinishedNotificationSelector = new ConstSelector<NotificationInfo>(
            new NotificationInfo(
                    PersistentNotificationService.deletionCompleteNotificationId,
                    CaptureStrings.getString("FreeUpSpace_Success_Title"),
                    CaptureStrings.getString("FreeUpSpace_SuccessHeader"),
                    null,
                    null,
                    "GOTO_FREE_UP_SPACE",
                    "capture.freeUpSpace",
                    null));

    /**
     * Groups ids by feature: 1001 to 1004 map to DOWNLOAD, 1101 and 1102 map to FREE_UP_SPACE, and
     * any other id maps to DEFAULT.
     */
    public static NotificationIdentifier getIdentifierForId(int id) {
        switch (id) {
            case downloadNotificationId:
            case downloadCompleteNotificationId:
            case downloadCompleteWithErrorsNotificationId:
            case downloadsCanceledNotificationId:
                return NotificationIdentifier.DOWNLOAD;
            case deletionNotificationId:
            case deletionCompleteNotificationId:
                return NotificationIdentifier.FREE_UP_SPACE;
            default:
                return NotificationIdentifier.DEFAULT;
        }
    }

    /**
     * Tracks one persistent notification. prepare picks the delegate call from the change between
     * the last seen info and the new one, and update makes that call later.
     */
    private static class NotificationUpdater {
        final Delegate delegate;
        final Selector selector;
        final Selector finishedSelector;
        final int persistentNotificationId;
        Runnable updateAction;
        NotificationInfo currInfo;

        NotificationUpdater(Delegate delegate, Selector selector, Selector finishedSelector, int persistentNotificationId) {
            this.delegate = delegate;
            this.selector = selector;
            this.finishedSelector = finishedSelector;
            this.persistentNotificationId = persistentNotificationId;
        }

        boolean prepare(SelectorContext ctx) {
            // Cleared first so that an action from an earlier prepare never runs for the new
            // state.
            updateAction = null;

            NotificationInfo info = (NotificationInfo) ctx.select(selector);
            // An unchanged state keeps currInfo and reports no update.
            if (Objects.equal(info, currInfo)) return false;

            // Going from hidden, or never seen, to shown starts the notification.
            if (info.shouldBeShown && (currInfo == null || !currInfo.shouldBeShown)) {
                updateAction = () -> {
                    delegate.maybeStartShowingNotification(info);
                };
            } else if (!info.shouldBeShown && currInfo != null && currInfo.shouldBeShown) {
                // The finished info is selected now, while the context is available. The stop and
                // the optional one-shot run later, in that order.
                NotificationInfo info2 = (NotificationInfo) ctx.select(finishedSelector);
                updateAction = () -> {
                    delegate.maybeStopShowingNotification(currInfo.id);
                    if (info2.shouldBeShown) {
                        delegate.showOneShotNotification(info2);
                    }
                };
            } else if (info.shouldBeShown) {
                updateAction = () -> {
                    delegate.updateNotification(info);
                };
            }

            // Recorded even when no action was made, such as a first hidden state, so that the
            // next call compares against it.
            currInfo = info;

            return updateAction != null;
        }

        /**
         * The action is taken and cleared before it runs, so it runs at most once even if update
         * is called again.
         */
        void update() {
            Runnable tmp = updateAction;
            if (tmp == null) return;
            updateAction = null;

            tmp.run();
        }

        /**
         * Stops by the fixed persistent id, whatever info was last seen.
         */
        void hide() {
            delegate.maybeStopShowingNotification(persistentNotificationId);
        }
    }
}
