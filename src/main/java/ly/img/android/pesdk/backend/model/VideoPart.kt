package ly.img.android.pesdk.backend.model

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A VideoPart is a part of a whole video.

 * A VideoPart gives start- or endtime for trimming.
 */
open class VideoPart : Parcelable, IVideoPart {

    @JvmOverloads
    constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) : super() {
        // The VideoSource is built from the Uri once, when the part is constructed.
        videoSource = VideoSource.create(uri)
        // The defaults are 0 for the start and -1 for the end, which the property docs describe as
        // no trimming.
        this.trimStartInNanoseconds = trimStartInNanoseconds
        this.trimEndInNanoseconds = trimEndInNanoseconds
    }

    /**
     * The VideoPart TrimStartTime.
     * @return the TrimStartTime or 0 if no trimming set
     */
    final override var trimStartInNanoseconds: Long
    /**
     * The VideoPart TrimEndTime.
     * @return the TrimEndTime or -1 if no trimming set
     */
    final override var trimEndInNanoseconds: Long

    /**
     * The VideoPart VideoSource.
     */
    final override var videoSource: VideoSource

    @JvmOverloads
    constructor(videoSource: VideoSource, trimStartInNanoseconds: Long = 0L, trimEndInNanoseconds: Long = -1L) : super() {
        this.videoSource = videoSource
        this.trimStartInNanoseconds = trimStartInNanoseconds
        this.trimEndInNanoseconds = trimEndInNanoseconds
    }

    /**
     * The VideoSource must be non-null, so a parcel without it throws. The two longs are read in
     * the order writeToParcel writes them: start, then end.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!, parcel.readLong(), parcel.readLong()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeParcelable(videoSource, flags)
        dest.writeLong(trimStartInNanoseconds)
        dest.writeLong(trimEndInNanoseconds)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<VideoPart> = object : Parcelable.Creator<VideoPart> {
            override fun newArray(size: Int) = arrayOfNulls<VideoPart>(size)

            @SuppressLint("ParcelClassLoader")
            override fun createFromParcel(source: Parcel) = VideoPart(source)
        }
    }
}
