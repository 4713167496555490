/*
 * One tab page that reads its title from the tabTitle styled attribute, falling back to
 * "[Unknown]", and wraps it in a TitleDataSource so it can be listed as a selectable tab item.
 * TitleDataSource writes only its name to a parcel and compares and hashes by name, so two tabs
 * with equal titles count as equal items.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet

import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.AbstractItem

/**
 * Represents one tab in the tab bar.
 * */
open class ImgLyTabContent @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImgLyUIRelativeContainer(context, attrs, defStyleAttr) {

    val title: String
    val titleData: TitleDataSource

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ImgLyTabContent, defStyleAttr, 0
        ).also {
            title = it.getString(R.styleable.ImgLyTabContent_tabTitle) ?: "[Unknown]"
            // The typed array is recycled once the title has been read.
            it.recycle()
        }

        titleData = TitleDataSource(title)
    }

    class TitleDataSource(name: String) : AbstractItem(name) {
        companion object CREATOR : Parcelable.Creator<TitleDataSource> {
            override fun createFromParcel(parcel: Parcel): TitleDataSource {
                // A null string read from the parcel becomes an empty name.
                return TitleDataSource(parcel.readString() ?: "")
            }

            override fun newArray(size: Int): Array<TitleDataSource?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        override fun getLayout(): Int = R.layout.imgly_widget_actionbar_tab

        /**
         * Equality rests on the name alone, consistent with hashCode below.
         */
        override fun equals(other: Any?): Boolean = name == (other as? TitleDataSource)?.name

        override fun hashCode(): Int = name?.hashCode() ?: 0

        override fun isSelectable() = true

    }
}
