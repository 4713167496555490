package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Save settings for video export. Every value is stored through ImglySettings.ValueImp with
 * RevertStrategy.NONE, so a revert never resets these values. The parcel constructor is used by
 * CREATOR to restore a parceled instance.
 */
open class VideoEditorSaveSettings(parcel: Parcel? = null) : SaveSettings(parcel) {

    /**
     * Change the bitrate for the video editing. `-1` default
     */
    var bitRate: Int by ValueImp(TAKE_SOURCE_BIT_RATE, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Change the bitrate per pixels for the video editing.
     * By default `bitsPerPixel` is not set.
     */
    var bitsPerPixel: Float? by ValueImp<Float?>(null, Float::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Change the size of the video editing. [TAKE_SOURCE_SIZE] to take the source size
     */
    var exportSize: ImageSize by ValueImp(TAKE_SOURCE_SIZE, ImageSize::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Limit the max size of the exported video. `ImageSize(3840,2160)` default.
     */
    var exportSizeLimit: ImageSize by ValueImp(ImageSize(3840, 2160), ImageSize::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Sets an updated interval of I-frames in seconds. Set to 2 as default
     */
    var iFrameIntervalInSeconds: Int by ValueImp(DEFAULT_I_FRAME_INTERVAL, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * If enabled some formats/layouts can be fast trimmed. Disabled by default.
     */
    var allowFastTrim: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * If enabled some formats/layouts allow to set the orientation metadata to the output.
     * Disabled by default.
     */
    var allowOrientationMatrixMetadata: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * The export frame rate for the video. `-1` to use the video frame rate.
     */
    var exportFrameRate: Int by ValueImp(TAKE_SOURCE_FPS, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * The sentinel values below mean "keep what the source has": -1 for bit rate and frame rate,
     * and ImageSize.ZERO for the export size.
     */
    @Suppress("PublicApiImplicitType")
    companion object {
        /**
         * Export size value that takes the source size
         */
        @JvmField
        val TAKE_SOURCE_SIZE = ImageSize.ZERO

        /**
         * Bitrate value that takes the source bitrate
         */
        const val TAKE_SOURCE_BIT_RATE = -1

        // Frame rate value that takes the source frame rate, as used by exportFrameRate.
        const val TAKE_SOURCE_FPS = -1

        /**
         * Default I-frame interval in seconds
         */
        const val DEFAULT_I_FRAME_INTERVAL = 2

        /**
         * An object to create a new instance of this object from serialized object
         */
        @JvmField
        @Suppress("unused")
        val CREATOR = object : Parcelable.Creator<VideoEditorSaveSettings> {
            // Restores the values from the parcel through the Parcel constructor; the Parcelable
            // framework needs this to rebuild the object.
            override fun createFromParcel(source: Parcel): VideoEditorSaveSettings {
                return VideoEditorSaveSettings(source)
            }

            // The array is handed back empty and filled by the Parcelable framework.
            override fun newArray(size: Int): Array<VideoEditorSaveSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Only the shallow copy of the superclass is made; no extra field is copied here.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Modifies the video export format
     */
    fun setVideoExportFormat(exportFormat: VideoExportFormat) {
        // Only the wrapped exportFormat value is passed on, so the rest of the VideoExportFormat
        // is not stored here.
        setExportFormat(exportFormat.exportFormat)
    }
}
