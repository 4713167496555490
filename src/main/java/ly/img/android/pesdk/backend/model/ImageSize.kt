package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * This holds the information of an image size.

 * Because of possible rotations you may need the `realWidth` and `realHeight` of an image which is holden in this instance, sometimes.

 * Both sizes are the same if you haven't set or applied a rotation.

 */
class ImageSize : Parcelable {
    /**
     * The raw image width
     */
    @JvmField val realWidth: Int
    /**
     * The raw image height
     */
    @JvmField var realHeight: Int
    /**
     * The rotation of the image
     */
    val rotation: Int

    /**
     * The image width (including rotation)
     */
    @JvmField val width: Int

    /**
     * The image height  (including rotation)
     */
    @JvmField val height: Int


    /**
     * The image config
     */
    @JvmField val config: Bitmap.Config

    /**
     * Calculates the aspect (works also for zero Images)
     *
     * @return The size ratio x/y or 1 if both value are 0
     */
    val aspect: Float
        get() = if (isZero) 1f else width / height.toFloat()

    /**
     * Returns true if the image has zero dimensions.

     * @return true if the image has zero dimensions
     */
    val isZero: Boolean
        get() = width <= 0 || height <= 0

    /**
     * Counts the pixels of the image
     *
     * @return the product of the width * height
     */
    val pixelCount: Int
        get() = width * height

    /**
     * This create a new size instance.

     * @param sizeWidth    The raw image width
     * *
     * @param sizeHeight   The raw image height
     * *
     * @param bitmapConfig The image config
     * *
     * @param sizeRotation The rotation of the image
     */
    constructor(sizeWidth: Int, sizeHeight: Int, bitmapConfig: Bitmap.Config, sizeRotation: Int) {
        // realHeight is a var while realWidth is a val, so changing realHeight later does not
        // update width or height.
        realWidth = sizeWidth
        realHeight = sizeHeight
        rotation = sizeRotation
        // For a 90° or 270° rotation, width and height are the raw sides swapped: a raw 4000x3000
        // image at 90 gives 3000x4000. A negative rotation such as -90 gives -90 from `% 180`, so
        // it is not swapped.
        if (rotation % 180 == 90) {
            width = realHeight
            height = realWidth
        } else {
            width = realWidth
            height = realHeight
        }

        config = bitmapConfig
    }


    /**
     * This create a new size instance.

     * @param sizeWidth    The raw image width
     * *
     * @param sizeHeight   The raw image height
     * *
     * @param bitmapConfig The image config
     */
    constructor(sizeWidth: Int, sizeHeight: Int, bitmapConfig: Bitmap.Config) : this(sizeWidth, sizeHeight, bitmapConfig, 0)


    /**
     * This create a new size instance.

     * @param sizeWidth    The image width
     * *
     * @param sizeHeight   The image height
     * *
     * @param sizeRotation The rotation of the image
     */
    constructor(sizeWidth: Int, sizeHeight: Int, sizeRotation: Int) : this(sizeWidth, sizeHeight, Bitmap.Config.ARGB_8888, sizeRotation)

    /**
     * This create a new size instance.

     * @param width  The image width
     * *
     * @param height The image height
     */
    constructor(width: Int, height: Int) : this(width, height, Bitmap.Config.ARGB_8888, 0)

    /**
     * This create a new size instance.

     * @param size         Width and height of the image
     * *
     * @param bitmapConfig The image config
     * *
     * @param sizeRotation The rotation of the image
     */
    constructor(size: IntArray, bitmapConfig: Bitmap.Config, sizeRotation: Int) : this(size[0], size[1], bitmapConfig, sizeRotation)

    /**
     * This create a new size instance.

     * @param size         Width and height of the image
     * *
     * @param sizeRotation The rotation of the image
     */
    constructor(size: IntArray, sizeRotation: Int) : this(size, Bitmap.Config.ARGB_8888, sizeRotation)

    /**
     * This create a new size instance.

     * @param size    Width and height of the image
     * *
     * @param config  The image config
     */
    constructor(size: IntArray, config: Bitmap.Config) : this(size, config, 0)
    /**
     * This create a new size instance.

     * @param size    Width and height of the image
     */
    constructor(size: IntArray) : this(size, Bitmap.Config.ARGB_8888, 0)

    /**
     * The fields are read in the same order that writeToParcel writes them. Changing the order in
     * one place without the other corrupts the restored sizes.
     */
    protected constructor(`in`: Parcel) {
        realWidth = `in`.readInt()
        realHeight = `in`.readInt()
        width = `in`.readInt()
        height = `in`.readInt()
        rotation = `in`.readInt()
        // Bitmap.Config is an enum, so it travels as a Serializable.
        config = `in`.readSerializable() as Bitmap.Config
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality compares only the rotated width, height and config. A 4000x3000 image at 90 equals
     * a 3000x4000 image at 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val imageSize = other as ImageSize?

        if (width != imageSize!!.width) return false
        if (height != imageSize.height) return false
        if (config != imageSize.config) return false

        return true
    }

    /**
     * The hash uses the same fields as equals, which keeps it consistent for use in hashed
     * collections.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height

        result = 31 * result + config.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(realWidth)
        dest.writeInt(realHeight)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(rotation)
        dest.writeSerializable(config)
    }

    override fun toString(): String {
        return "ImageSize(width=$width, height=$height, realWidth=$realWidth, realHeight=$realHeight, rotation=$rotation, config=$config)"
    }

    companion object {

        /**
         * ZERO has isZero true and aspect 1 because of the guard in aspect.
         */
        @JvmField val ZERO = ImageSize(0, 0, 0)

        @JvmField val CREATOR: Parcelable.Creator<ImageSize> = object : Parcelable.Creator<ImageSize> {
            override fun createFromParcel(`in`: Parcel): ImageSize {
                return ImageSize(`in`)
            }

            override fun newArray(size: Int): Array<ImageSize?> {
                return arrayOfNulls(size)
            }
        }
    }
}
