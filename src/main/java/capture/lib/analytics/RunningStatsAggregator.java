/*
 * Groups periodic samples of the app's run state into time intervals, each closed when foreground,
 * AC, wifi or background-boost status changes, when samples are too far apart, or when the
 * interval has run too long. Closed intervals pile up in history and are uploaded through the
 * delegate, with exponential backoff on failure; once an upload reports them persisted, they are
 * dropped. All state round-trips through serializeState and loadFromState as a versioned JSON
 * object, whose keys must match on both sides. The state-changing instance methods and the upload
 * callback all lock the instance, so sampling, upload results and persistence never interleave.
 */
package capture.lib.analytics;

import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriter;
import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.SynchronousExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Aggregates data from the app "running" at various points in time, in which we
 * capture the app's foreground/background state, battery level, time,
 * whether the phone is plugged in, on wifi, or running with background boost.
 *
 * Feed it a sample every once in a while with
 * recordThatWeRanAtTime(), upload the data via the Delegate
 * interface, and serialize its state periodically for persistence via the Delegate.
 */
public class RunningStatsAggregator {

    private final double maxReportedIntervalSeconds; // record new timestamps every N seconds regardless of other conditions
    private final double maxInternalSampleGap;       // if the gap between two samples is bigger than this, don't smear the data over that interval

    /**
     * Clock for upload scheduling and persistence throttling, which run on sample time rather than
     * wall-clock time.
     */
    private double lastSampleTime;
    private float lastBatteryLevel;
    /**
     * Once lastSampleTime reaches this, an upload starts even if history holds fewer than 50
     * intervals.
     */
    private double scheduledUploadTime;
    /**
     * Backoff floor after a failed upload: no upload starts while lastSampleTime is below it.
     */
    private double earliestUploadTime;
    private int uploadAttemptCount;
    /**
     * Not serialized, so after a load it keeps its in-memory value (0 on a fresh instance).
     */
    private double lastPersistTime;
    /**
     * Keeps at most one upload in flight; it is not persisted.
     */
    private boolean isUploading;
    /**
     * Closed intervals, oldest first, capped at 200 entries.
     */
    private ArrayList history = new ArrayList();
    /**
     * The open interval, whose endTime is unset until it is closed; null before the first sample.
     */
    private RunInterval currInterval;

    private final Delegate delegate;

    public interface Delegate {
        AsyncResult uploadIntervals(List list);
        void persistState(RunningStatsAggregator self);
    }

    public RunningStatsAggregator(double maxReportedIntervalSeconds, double maxInternalSampleGap, Delegate delegate) {
        this.maxReportedIntervalSeconds = maxReportedIntervalSeconds;
        this.maxInternalSampleGap = maxInternalSampleGap;
        this.delegate = delegate;
    }

    public synchronized void loadFromState(Map stateMap) {
        // The casts require the parser to yield integers as Long and decimals as Double; a missing
        // key fails on unboxing.
        int version = (int)(long)(Long)stateMap.get("version");
        if (version != 1) {
            return; // don't know how to parse this
        }

        // Cleared first, so a load replaces history instead of appending to it.
        this.history.clear();
        for (Object o : (List) stateMap.get("history")) {
            this.history.add(parseInterval((Map) o));
        }
        // A null curr_interval, as serializeState writes it, is restored as null.
        Map currIntervalMap = (Map) stateMap.get("curr_interval");
        this.currInterval = currIntervalMap == null ? null : parseInterval(currIntervalMap);
        this.lastSampleTime = (Double) stateMap.get("last_sample_time");
        this.lastBatteryLevel = (float) (double) (Double) stateMap.get("last_battery_level");
        this.scheduledUploadTime = (Double) stateMap.get("scheduled_upload_time");
        this.earliestUploadTime = (Double) stateMap.get("earliest_upload_time");
        this.uploadAttemptCount = (int)(long)(Long) stateMap.get("upload_attempt_count");
    }

    static private RunInterval parseInterval(Map map) {
        RunInterval interval = new RunInterval();
        interval.startTime = (Double) map.get("start_time");
        interval.endTime = (Double) map.get("end_time");
        interval.startBatteryLevel = (float) (double) (Double) map.get("start_battery_level");
        interval.endBatteryLevel = (float) (double) (Double) map.get("end_battery_level");
        interval.inForeground = (Boolean) map.get("in_foreground");
        interval.withAC = (Boolean) map.get("with_ac");
        interval.withWifi = (Boolean) map.get("with_wifi");
        interval.withBgBoost = (Boolean) map.get("with_background_boost");
        interval.notificationCount = (int)(long)(Long) map.get("notification_count");
        return interval;
    }

    public synchronized void serializeState(JsonWriter writer) {
        writer.writeStartObject();
        // Version 1 is the only version loadFromState accepts.
        JsonUtil.writeField(writer, "version", 1L);
        writer.writeFieldName("history");
        serializeIntervalArray(writer, history);
        writer.writeFieldName("curr_interval");
        if (currInterval == null) {
            writer.writeNull();
        } else {
            serializeInterval(writer, currInterval);
        }
        JsonUtil.writeField(writer, "last_sample_time", lastSampleTime);
        JsonUtil.writeField(writer, "last_battery_level", lastBatteryLevel);
        JsonUtil.writeField(writer, "scheduled_upload_time", scheduledUploadTime);
        JsonUtil.writeField(writer, "earliest_upload_time", earliestUploadTime);
        JsonUtil.writeField(writer, "upload_attempt_count", uploadAttemptCount);
        writer.writeEndObject();
        // Flushed so the written state is complete when the delegate's persist call returns.
        writer.flush();
    }

    /**
     * Writes the intervals in list order; every element must be a RunInterval.
     */
    static public void serializeIntervalArray(JsonWriter writer, List list) {
        writer.writeStartArray();
        for (RunInterval i : (List<RunInterval>) list) {
            serializeInterval(writer, i);
        }
        writer.writeEndArray();
    }

    static private void serializeInterval(JsonWriter writer, RunInterval i) {
        writer.writeStartObject();
        JsonUtil.writeField(writer, "start_time", i.startTime);
        JsonUtil.writeField(writer, "end_time", i.endTime);
        JsonUtil.writeField(writer, "start_battery_level", i.startBatteryLevel);
        JsonUtil.writeField(writer, "end_battery_level", i.endBatteryLevel);
        JsonUtil.writeField(writer, "in_foreground", i.inForeground);
        JsonUtil.writeField(writer, "with_ac", i.withAC);
        JsonUtil.writeField(writer, "with_wifi", i.withWifi);
        JsonUtil.writeField(writer, "with_background_boost", i.withBgBoost);
        JsonUtil.writeField(writer, "notification_count", i.notificationCount);
        writer.writeEndObject();
    }

    public synchronized void recordThatWeRanAtTime(double nowTime, float batteryLevel, boolean inForeground, boolean withAC, boolean withWifi, boolean withBgBoost, boolean thisWasForNotification) {
        // Example: with a gap limit of 300, a last sample at 1000 and now at 1400, the gap is 400,
        // so a new interval starts.
        boolean largeTimeGapSinceLastSample = nowTime - lastSampleTime >  maxInternalSampleGap;
        boolean largeTimeGapSinceLastNewIntervalRecord = currInterval == null || nowTime - currInterval.startTime > maxReportedIntervalSeconds;
        // When currInterval is null, the second flag is true and the || short-circuits before any
        // currInterval field is read.
        boolean mustStartNew =
                largeTimeGapSinceLastSample ||
                largeTimeGapSinceLastNewIntervalRecord ||
                inForeground != currInterval.inForeground ||
                withAC != currInterval.withAC ||
                withWifi != currInterval.withWifi ||
                withBgBoost != currInterval.withBgBoost;

        if (mustStartNew) {
            if (currInterval != null) {
                // The interval is closed with the previous sample's time and battery level, so it
                // spans only the samples it actually received.
                currInterval.endTime = lastSampleTime;
                currInterval.endBatteryLevel = lastBatteryLevel;
                history.add(currInterval);
            }

            currInterval = new RunInterval();
            currInterval.startTime = nowTime;
            currInterval.startBatteryLevel = batteryLevel;
            currInterval.inForeground = inForeground;
            currInterval.withAC = withAC;
            currInterval.withWifi = withWifi;
            currInterval.withBgBoost = withBgBoost;
        }

        lastSampleTime = nowTime;
        lastBatteryLevel = batteryLevel;

        // This runs after the block above, so currInterval is never null here.
        if (thisWasForNotification) {
            currInterval.notificationCount += 1;
        }

        // forget the oldest intervals if history is getting too big
        while (history.size() > 200) {
            history.remove(0);
        }

        // Upload and persistence are only attempted from a sample, so no progress is made while
        // sampling is stopped.
        maybeUploadIntervals();
        maybePersistState(false);
    }

    private void maybeUploadIntervals() {
        if (isUploading) {
            return;
        }
        if (lastSampleTime < earliestUploadTime) {
            return;
        }
        // Below the scheduled time, an upload starts only once 50 closed intervals have
        // accumulated.
        if (lastSampleTime < scheduledUploadTime && history.size() < 50) {
            return;
        }
        if (history.size() == 0) {
            return;
        }
        if (delegate == null) {
            return;
        }

        isUploading = true;
        // Snapshot, so intervals added or trimmed while the upload runs do not change the uploaded
        // list.
        final List list = new ArrayList(history);
        delegate.uploadIntervals(list).setCallback((result, error) -> {
            synchronized (RunningStatsAggregator.this) {
                isUploading = false;
                if (error != null) {
                    Logger.exception(error, "error uploading running time intervals");
                    uploadAttemptCount++;
                    // Backoff in seconds is 2^attempts: after 3 failures it is 8; after 12 it
                    // would be 4096 but is capped at 3600 below.
                    long delay = (long) Math.pow(2, uploadAttemptCount);
                    delay = Math.min(delay, 60*60);
                    // Measured from the latest sample, which may be later than when this upload
                    // started.
                    earliestUploadTime = lastSampleTime + delay;
                    maybePersistState(true);
                } else {
                    // The result must be a Boolean; on false, nothing is reset, and the next
                    // sample can retry immediately.
                    boolean wasPersisted = (Boolean) result;
                    if (wasPersisted) {
                        uploadAttemptCount = 0;
                        // On success, the next unforced upload is due 43200 seconds (12 hours) of
                        // sample time later.
                        scheduledUploadTime = lastSampleTime + (60*60)*12;
                        // Dropping by the last uploaded interval's end time keeps intervals closed
                        // during the upload, since they end later.
                        forgetIntervalsOlderThanTime(((RunInterval) list.get(list.size() - 1)).endTime);
                        maybePersistState(true);
                    }
                }
            }
        }, SynchronousExecutor.instance);
    }

    public synchronized void maybePersistState(boolean force) {
        // Example: with lastPersistTime 100 and lastSampleTime 105, the difference is 5 (under
        // 10), so only a forced call saves.
        boolean canSave = !(lastSampleTime - lastPersistTime < 10.0);
        if (canSave || force) {
            if (delegate != null) {
                lastPersistTime = lastSampleTime;
                delegate.persistState(this);
            }
        }
    }

    private void forgetIntervalsOlderThanTime(double timestamp) {
        ArrayList newList = new ArrayList();
        for (RunInterval o : (ArrayList<RunInterval>) history) {
            // Strictly greater, so the interval whose endTime equals the cut-off (the last
            // uploaded one) is removed too.
            if (o.endTime > timestamp) {
                newList.add(o);
            }
        }
        history = newList;
    }

    public static class RunInterval {
        double startTime;
        double endTime;
        float startBatteryLevel;
        float endBatteryLevel;
        boolean inForeground;
        boolean withAC;
        boolean withWifi;
        boolean withBgBoost;
        int notificationCount;

        /**
         * Compares every field with ==, including the float battery levels, so intervals match
         * only when all values are identical.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof RunInterval)) {
                return false;
            }
            RunInterval o = (RunInterval) other;
            return
                o.startTime == startTime &&
                o.endTime == endTime &&
                o.startBatteryLevel == startBatteryLevel &&
                o.endBatteryLevel == endBatteryLevel &&
                o.inForeground == inForeground &&
                o.withAC == withAC &&
                o.withWifi == withWifi &&
                o.withBgBoost == withBgBoost &&
                o.notificationCount == notificationCount;
        }
    }

}
