package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * Contains all functional configuration that is required for the trim specific cases.
 * You can use this to:
 *
 *  * Set the minimum length of a video.
 *  * Set the maximum length of a video.
 *  ...
 *
 * The following code shows the basic usage:
 * <pre>`// Create a new instance of `TrimSettings`.
 * TrimSettings trimSettings = new TrimSettings();
 * // Modify initial selected trimmed part for video.
 * trimSettings.setTime(2, 20, TimeUnit.SECONDS);
 * // Set the allowed min video length to 2 seconds.
 * trimSettings.setMinimumVideoLength(2, TimeUnit.SECONDS);
 * // Set the allowed max video length to 20 seconds.
 * trimSettings.setMaximumVideoLength(20, TimeUnit.SECONDS);
` *
</pre> *
 */
open class TrimSettings
/**
 * Required default constructor to create a TrimSettings instance from a Parcel.
 *
 * @param parcel Recover the config from the Parcel.
 * @see .writeToParcel
 */
@JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Defines if a the user shall be forced to crop or trim a video if the video length is greater
     * than the maximum video length.
     * Need [Feature.TRIM] feature.
     */
    private val forceTrimModeDelegate = ValueImp<ForceTrim>(
        ForceTrim.SILENT, ForceTrim::class.java, RevertStrategy.NONE, true, arrayOf(), Feature.TRIM, null, null, null, null
    )
    var forceTrimMode by forceTrimModeDelegate

    /**
     * Defines whether the video should be muted or not. Default is `false`.
     */
    private val isMutedDelegate = ValueImp<Boolean>(
        false, Boolean::class.java, RevertStrategy.NONE, true, arrayOf<String>(Event.MUTE_STATE), null, null, null, null, null
    )
    var isMuted by isMutedDelegate

    /**
     * Allows the trim settings to shift end frames. This can be used for example to allow users to
     * shift the location of a trimmed video. The trimmed length will stay the same but the end
     * frame may be changed on the video.
     */
    private var allowEndFrameShifting: Boolean
        get() = allowEndFrameShiftingValue
        set(value) {
            // Start and end are read through the old clamping rules and written back under the new
            // mode. This keeps the stored pair consistent with the mode that now applies.
            val start = startTimeInNanoseconds
            val end = endTimeInNanoseconds
            allowEndFrameShiftingValue = value
            startTimeInNanoseconds = start
            endTimeInNanoseconds = end
        }

    /**
     * Defines if the end frames can be shifted.
     * It is an equivalent to [TrimSettings.allowEndFrameShifting]
     */
    private val allowEndFrameShiftingValueDelegate = ValueImp<Boolean>(
        false, Boolean::class.java, RevertStrategy.NONE, true, arrayOf<String>(Event.MUTE_STATE), null, null, null, null, null
    )
    private var allowEndFrameShiftingValue by allowEndFrameShiftingValueDelegate

    /**
     * See [.getStartTimeInNanoseconds]
     *
     * @see .getStartTimeInNanoseconds
     */
    private val startTimeValueDelegate = ValueImp<Long>(
        0, Long::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(Event.START_TIME), Feature.TRIM, null, null, null, null
    )

    private var startTimeValue by startTimeValueDelegate

    /**
     * Represents the trim start time in nanoseconds.
     */
    var startTimeInNanoseconds: Long
        get() {
            // The start is clamped relative to the current end. For example, with end 10 s,
            // minimum 0.5 s and maximum 4 s, the start falls in [6 s, 9.5 s]; both bounds are
            // floored at 0.
            val endTime = endTimeInNanoseconds
            return (startTimeValue).clamp(
                endTime - maximumVideoLengthInNanoseconds butMin 0,
                endTime - minimalVideoLengthInNanoseconds butMin 0
            )
        }
        set(startTimeInNano) {
            var startTimeInNano = startTimeInNano
            // With shifting on, the raw start is stored unclamped; the getter still clamps it when
            // it is read.
            if (!allowEndFrameShifting) {
                val endTime = endTimeInNanoseconds
                startTimeInNano = startTimeInNano.clamp(
                    endTime - maximumVideoLengthInNanoseconds butMin 0,
                    endTime - minimalVideoLengthInNanoseconds butMin 0
                )
            }

            startTimeValue = startTimeInNano
        }

    /**
     * See [.setEndTimeInNanoseconds]
     *
     * @see .setEndTimeInNanoseconds
     */
    private var endTimeValueHolder : Value<Long> = ValueImp<Long>(
        -1, Long::class.java, RevertStrategy.PRIMITIVE, false, arrayOf<String>(Event.END_TIME), Feature.TRIM, null, null, null, null
    )

    // The same holder is exposed as a delegate so that hasNonDefaults can read its raw value.
    private val endTimeValueDelegate : Value<Long> = endTimeValueHolder

    private var endTimeValue : Long by endTimeValueDelegate

    /**
     * Devine at which time the trim ends.
     */
    var endTimeInNanoseconds: Long
        get() {
            // A duration of 0 or 1 counts as not yet known, so the upper bound is lifted to
            // Long.MAX_VALUE; otherwise an unloaded video would clamp every end time to zero.
            var duration = videoDurationInNanoseconds
            duration = if (duration <= 1) Long.MAX_VALUE else duration

            val simpleEnd = startTimeValue
            var end = endTimeValue

            // A stored end of 0 or less means no end has been chosen yet, so the full video
            // duration is used instead.
            if (end <= 0) {
                end = videoDurationInNanoseconds
                if (maximumVideoLengthInNanosecondsValue != UNSPECIFIED_LENGTH) {
                    // The default end is written back only when a maximum length is set, so that
                    // the stored end is clamped once against that maximum; with no maximum the
                    // stored value stays at -1.
                    endTimeInNanoseconds = end
                }
            }

            // Keeps the trim length between the minimum and maximum lengths, and never past the
            // video. For example, with start 2 s, minimum 0.5 s, maximum 20 s and a 10 s video,
            // the end lands in [2.5 s, 10 s].
            return end.clamp(
                simpleEnd + minimalVideoLengthInNanoseconds butMax duration,
                simpleEnd + maximumVideoLengthInNanoseconds butMax duration
            )
        }
        set(endTimeInNano) {
            // Values of 0 or less are stored as they are, without clamping, so that -1 can mark
            // the end as unset.
            if (endTimeInNano <= 0) {
                if (endTimeValue != endTimeInNano) endTimeValue = endTimeInNano
                return
            }
            // With shifting on, the start is re-read through its clamping getter against the new
            // state and saved before the new end is stored unclamped. This lets the window move
            // while its length stays the same.
            if (allowEndFrameShifting) {
                this.startTimeValue = startTimeInNanoseconds
                this.endTimeValue = endTimeInNano
            } else {
                val start = startTimeValue
                val duration = videoDurationInNanoseconds
                // A duration of 1 or less here means unknown, so the end is only bounded by the
                // length limits.
                val simpleDuration = if (duration <= 1) Long.MAX_VALUE else duration
                this.endTimeValue = endTimeInNano.clamp(
                    start + minimalVideoLengthInNanoseconds butMax simpleDuration,
                    start + maximumVideoLengthInNanoseconds butMax simpleDuration
                )
            }
        }

    /**
     * See [.getMinimalVideoLengthInNanoseconds]
     *
     * @see .getMinimalVideoLengthInNanoseconds
     */
    private val minimalVideoLengthValueDelegate = ValueImp<Long>(
        MINIMAL_VIDEO_LENGTH, Long::class.java, RevertStrategy.PRIMITIVE, false, arrayOf<String>(
            Event.MIN_TIME
        ), Feature.TRIM, null, null, null, null
    )

    private var minimalVideoLengthValue: Long by minimalVideoLengthValueDelegate

    /**
     * Use this method to get the minimum video length which is allowed to be used.
     *
     * @see .setMinimumVideoLength
     */
    /**
     * Set the minimum video length which is allowed to be used.
     *
     * @param videoLength The minimum length of a video in nanoseconds.
     * @see .getMinimalVideoLengthInNanoseconds
     */
    var minimalVideoLengthInNanoseconds: Long
        get() = minimalVideoLengthValue
        set(videoLength) {
            // The minimum can never go below MINIMAL_VIDEO_LENGTH (0.5 s in nanoseconds).
            this.minimalVideoLengthValue = videoLength butMin MINIMAL_VIDEO_LENGTH
        }

    /**
     * See [.getMaximumVideoLengthInNanoseconds]
     *
     * @see .getMaximumVideoLengthInNanoseconds
     */
    private val maximumVideoLengthInNanosecondsValueDelegate : Value<Long> = ValueImp<Long>(
        UNSPECIFIED_LENGTH, Long::class.java, RevertStrategy.PRIMITIVE, false, arrayOf<String>(Event.MAX_TIME), Feature.TRIM, null, null, null, null
    )

    private var maximumVideoLengthInNanosecondsValue: Long by maximumVideoLengthInNanosecondsValueDelegate

    /**
     * Use this method to get the maximum video length which is allowed to be used.
     *
     * @see .setMaximumVideoLength
     */
    /**
     * Set the maximum video length which is allowed to be used.
     *
     * @param videoLength The maximum length of a video in nanoseconds, set to -1 to unspecified.
     * @see .getMaximumVideoLengthInNanoseconds
     * @see .UNSPECIFIED_LENGTH
     */
    var maximumVideoLengthInNanoseconds: Long
        get() {
            // A stored value of 0 or less, such as UNSPECIFIED_LENGTH, means the limit falls back
            // to the whole video duration. A set value is kept between the minimum length and the
            // video duration.
            val length = maximumVideoLengthInNanosecondsValue
            return if (length > 0) {
                length.clamp(minimalVideoLengthValue, videoDurationInNanoseconds)
            } else {
                videoDurationInNanoseconds
            }
        }
        set(videoLength) {
            // Any non-negative input is raised to at least MINIMAL_VIDEO_LENGTH. Every negative
            // input collapses to UNSPECIFIED_LENGTH.
            maximumVideoLengthInNanosecondsValue = if (videoLength >= 0) videoLength butMin MINIMAL_VIDEO_LENGTH else UNSPECIFIED_LENGTH
        }

    /**
     * Get the duration of the loaded video, as held by the [VideoState].
     */
    val videoDurationInNanoseconds: Long
        get() = getStateModel(VideoState::class).durationInNano

    /**
     * This method returns the end position of the video which is selected or set.
     *
     * @return The absolute end position in nanoseconds.
     */
    val absoluteEndTimeInNanoseconds: Long
        get() {
            // An unset end (0 or less) falls back to the full video duration.
            val time = endTimeInNanoseconds
            if (time > 0) return time
            return getStateModel(VideoState::class).durationInNano
        }

    /**
     * This method returns the length of the currently selected video.
     */
    val trimDurationInNanoseconds: Long
        get() = absoluteEndTimeInNanoseconds - startTimeInNanoseconds

    public override fun clone(): Any {
        return super.clone()
    }

    override fun reset() {
        super.reset()
        if (isAllowedWithLicensed(Feature.TRIM)) {
            // The trim range is reset only when the TRIM feature is available; -1 marks the end as
            // unset.
            startTimeValue = 0
            endTimeValue = -1
        }
    }

    /**
     * Set the trim start time.
     *
     * @param startTime The start of the trim in nanoseconds.
     * @param unit      The unit of the provided start time.
     */
    fun setStartTime(startTime: Long, unit: TimeUnit) {
        startTimeInNanoseconds = convert(startTime, unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Set the trim end time.
     *
     * @param endTime The end time of the trim in nanoseconds.
     * @param unit    The unit of the provided end time.
     * @see .UNSPECIFIED_LENGTH
     */
    fun setEndTime(endTime: Long, unit: TimeUnit) {
        endTimeInNanoseconds = convert(endTime, unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Set the trim start and end time at once.
     *
     * @param startTime The start time of the trim.
     * @param endTime   The end time of the trim.
     * @param unit      The unit of the provided start and end time.
     */
    fun setTime(startTime: Long, endTime: Long, unit: TimeUnit) {
        // The start is set first, so the end setter clamps against the new start. The start itself
        // is still clamped against the old end.
        startTimeInNanoseconds = convert(startTime, unit, TimeUnit.NANOSECONDS)
        endTimeInNanoseconds = convert(endTime, unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Set the trim parameters using a start and a duration.
     *
     * @param startTime The start time of the trim.
     * @param duration  The duration of the trim.
     * @param unit      The unit of the provided start time and duration.
     */
    fun setStartAndDuration(startTime: Long, duration: Long, unit: TimeUnit) {
        val startInNanosecond = convert(startTime, unit, TimeUnit.NANOSECONDS)
        val durationInNanoseconds = convert(duration, unit, TimeUnit.NANOSECONDS)
        // The start is pulled back so that start plus duration does not pass the video end. For
        // example, a 10 s video with start 8 s and duration 4 s gives a start of 6 s.
        val limitedStart = startInNanosecond butMax videoDurationInNanoseconds - durationInNanoseconds
        // This writes the raw field directly, bypassing the start setter's clamp against the end,
        // because the old end is about to be replaced.
        this.startTimeValue = limitedStart
        this.endTimeInNanoseconds = limitedStart + durationInNanoseconds
    }

    /**
     * Set the minimum video length which is allowed to be used.
     *
     * @param duration The minimum length of a video
     * @param unit     The unit of the minimum video length
     * @see .getMinimalVideoLengthInNanoseconds
     */
    fun setMinimumVideoLength(duration: Long, unit: TimeUnit) {
        minimalVideoLengthInNanoseconds = convert(duration, unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Set the maximum video length which is allowed to be used.
     *
     * @param duration The maximum length of a video, set to -1 to unspecified.
     * @param unit     The unit of the maximum video length
     * @see TrimSettings.getMaximumVideoLengthInNanoseconds
     * @see TrimSettings.UNSPECIFIED_LENGTH
     */
    fun setMaximumVideoLength(duration: Long, unit: TimeUnit) {
        maximumVideoLengthInNanoseconds = convert(duration, unit, TimeUnit.NANOSECONDS)
    }

    final override fun isAllowedWithLicensed(sdkFeature: Feature?): Boolean {
        // A null feature means no license requirement, so it is always allowed.
        return if (sdkFeature != null) hasFeature(sdkFeature) else true
    }

    override fun hasNonDefaults(): Boolean {
        // The raw stored end is read, not the clamped getter, so a default of -1 does not count as
        // a crop. An end beyond the video duration is also ignored.
        val end = endTimeValueHolder.value ?: UNSPECIFIED_LENGTH
        val hasCrop = end != UNSPECIFIED_LENGTH && end <= videoDurationInNanoseconds
        return super.hasNonDefaults() || hasCrop
    }

    /**
     * A list containing all allowed [TrimSettings] event names.
     * @suppress
     *
     * @see Event
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "TrimSettings"

        /**
         * This event is thrown if start time is at /from a callable position.
         */
        const val START_TIME = "$CLASS.START_TIME"

        /**
         * This event is thrown if end time is at /from a callable position.
         */
        const val END_TIME = "$CLASS.END_TIME"

        /**
         * This event is thrown if current muted state changed.
         */
        const val MUTE_STATE = "$CLASS.MUTE_STATE"

        /**
         * This event is thrown if the crop state is fully resolved e.g. reverted.
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * This event is thrown if minimal length change.
         */
        const val MIN_TIME = "$CLASS.MIN_TIME"

        /**
         * This event is thrown if the maximal length changes.
         */
        const val MAX_TIME = "$CLASS.MAX_TIME"
    }

    /**
     * Defines the forcing mode of the trim
     */
    enum class ForceTrim {

        /**
         * If the video is longer than [TrimSettings.maximumVideoLengthInNanoseconds] the user will
         * be promoted to restrict the video to the max video length.
         */
        ALWAYS,

        /**
         * If the video is longer than [TrimSettings.maximumVideoLengthInNanoseconds] the
         * video will be trimmed to the maximum video length silently.
         */
        SILENT,

        /**
         * If the video is longer than [TrimSettings.maximumVideoLengthInNanoseconds] the user will
         * be promoted to restrict the video to the max video length only if you trying to export a file.
         */
        IF_NEEDED
    }

    companion object {
        /**
         * Unspecified length
         *
         * @see .setMaximumVideoLength
         */
        const val UNSPECIFIED_LENGTH = -1L


        /**
         * 0.5 seconds expressed in nanoseconds; this is the floor for both the minimum and the
         * maximum length.
         */
        private const val MINIMAL_VIDEO_LENGTH = 500000000L

        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object :
            Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(`in`: Parcel): TrimSettings {
                return TrimSettings(`in`)
            }

            override fun newArray(size: Int): Array<TrimSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
