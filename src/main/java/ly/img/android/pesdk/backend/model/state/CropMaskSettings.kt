/*
 * Holds one integer crop corner radius as ImglySettings state. It is stored through a ValueImp
 * delegate with default 0, a primitive revert strategy and the single RADIUS event name. The class
 * is rebuilt from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The nullable Parcel parameter defaults to null, so one primary constructor serves both new
 * instances and parcel restores.
 */
open class CropMaskSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Crop image corner radius. Default is 0.
     */
    var radius: Int by ValueImp(0, Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE, true, arrayOf(Event.RADIUS))

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            // Passes the Parcel to the primary constructor, the same one that receives null for a
            // new instance.
            override fun createFromParcel(source: Parcel): CropMaskSettings {
                return CropMaskSettings(source)
            }

            override fun newArray(size: Int): Array<CropMaskSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Event {
        private const val CLASS = "CropMaskSettings"
        /**
         * Resolves to "CropMaskSettings.RADIUS". The radius delegate is given only this event
         * name, with no preview-dirty event.
         */
        const val RADIUS = "$CLASS.RADIUS"
    }
}
