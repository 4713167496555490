/*
 * A sticker category item that opens GiphyStickerFragment. Every non-parcel constructor passes the
 * fixed ID and that fragment class to the parent. A thumbnail source, when one is set, takes
 * priority. Without one, a light or dark Giphy icon is picked at request time from the luminance
 * of the theme's background color. Because of this the thumbnail is reported as not static.
 */
package ly.img.android.pesdk.giphy.panels.items

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.giphy.feed.GiphyStickerFragment
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem

internal class GiphyStickerCategoryItem : CustomStickerCategoryItem {

    private var lightIcon = ImageSource.create(R.drawable.imgly_giphy_icon_light)
    private var darkIcon = ImageSource.create(R.drawable.imgly_giphy_icon_dark)

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        // Passed as the first argument to the parent by both non-parcel constructors.
        const val ID = "imgly_sticker_category_giphy"

        @JvmField
        val CREATOR: Parcelable.Creator<GiphyStickerCategoryItem> = object : Parcelable.Creator<GiphyStickerCategoryItem> {
            override fun createFromParcel(source: Parcel): GiphyStickerCategoryItem? = GiphyStickerCategoryItem(source)
            override fun newArray(size: Int): Array<GiphyStickerCategoryItem?> = arrayOfNulls(size)
        }
    }

    @JvmOverloads
    constructor(identifier: String = "giphy",
                thumbnailSource: ImageSource? = null) : super(ID, GiphyStickerFragment::class.java, identifier, thumbnailSource) {
    }

    @JvmOverloads
    constructor(titleRes: Int,
                thumbnailSource: ImageSource? = null) : super(ID, GiphyStickerFragment::class.java, titleRes, thumbnailSource) {
    }

    constructor(parcel: Parcel) : super(parcel) {

    }

    override fun hasStaticThumbnail(): Boolean {
        return false
    }

    override fun getThumbnailBitmap(): Bitmap? {
        // Delegates with a divider of 1.
        return getThumbnailBitmap(1)
    }

    /**
     * The divider is passed as both size arguments to getBitmap; it is not used when a thumbnail
     * source is set.
     */
    override fun getThumbnailBitmap(divider: Int): Bitmap? {
        val thumbnailSource = thumbnailSource
        if (thumbnailSource != null) {
            return thumbnailSource.bitmap
        }
        // Resolves the background color against the application context's theme, so the result
        // follows the current theme.
        val res = ResourcesCompat.getColor(
                ImageSource.getResources(),
                ly.img.android.pesdk.ui.R.color.imgly_background_color,
                PESDK.getAppContext().theme
        )
        // A dark background gets the light icon, and any other background gets the dark icon, to
        // keep contrast.
        if (isDarkTheme(res)) {
            return lightIcon.getBitmap(divider, divider, false)
        }
        return darkIcon.getBitmap(divider, divider, false)
    }

    private fun isDarkTheme(@ColorInt color: Int): Boolean {
        // Relative luminance of the color, scaled to 0..1
        val luminance = (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)).roundToInt() / 255f
        // The weights sum to 1, so gray levels map directly. A background of (30,30,30) gives
        // 30/255 ≈ 0.118 and counts as dark; white gives 1.0 and does not.
        return luminance < 0.5
    }


}
