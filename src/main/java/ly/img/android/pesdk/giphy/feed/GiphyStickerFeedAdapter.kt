package ly.img.android.pesdk.giphy.feed

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.giphy.data.Data
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener
import ly.img.android.pesdk.ui.utils.ViewUtils

/**
 * Grid adapter for GIPHY stickers. Items arrive through paging, so a position may hold no item yet
 * and bind then receives null.
 */
class GiphyStickerFeedAdapter constructor(
    val stickerSelectedListener: CustomStickerSelectedListener,
    val gridCellRatio: Float,
) : PagingDataAdapter<Data, GiphyStickerFeedAdapter.StickerViewHolder>(GIPHY_STICKER_COMPARATOR) {

    companion object {
        /**
         * Items are matched by id first, then compared with equals, so a refreshed page keeps
         * holders for stickers whose id reappears.
         */
        val GIPHY_STICKER_COMPARATOR = object : DiffUtil.ItemCallback<Data>() {
            /**
             * Called when the contents of an item are changed.
             *
             * @param oldItem The item before the update.
             * @param newItem The item after the update.
             *
             * @return Returns `true` if the contents of the items are the same,
             * `false` otherwise.
             */
            override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean =
                oldItem == newItem

            /**
             * Called by the DiffUtil to decide whether two objects represent the same Item.
             *
             * For example, if your items have unique ids, this method should check their id equality.
             *
             * @param oldItem The item before the update.
             * @param newItem The item after the update.
             *
             * @return True if the two items represent the same object or false if they are different.
             */
            override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean =
                oldItem.id == newItem.id
        }
    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        // The view is inflated without attaching it, because RecyclerView adds it itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.imgly_image_view, parent, false)
        return StickerViewHolder(view)
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ViewHolder.getBindingAdapterPosition] which will
     * have the updated adapter position.
     *
     * Override [.onBindViewHolder] instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val item: Data? = getItem(position)
        holder.bind(item)
    }

    /**
     * Inner so each holder can read the adapter's gridCellRatio, listener and current items.
     */
    inner class StickerViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
        private val imageView: ImageView

        init {
            itemView.setOnClickListener(this)
            imageView = view.findViewById(R.id.image)
            // The image view must sit inside a ConstraintLayout, or this cast fails.
            val layoutParams = (imageView.layoutParams as ConstraintLayout.LayoutParams)
            // The ratio is width:height, so a gridCellRatio of 1.5 yields "1.5:1" and cells 1.5
            // times wider than tall.
            layoutParams.dimensionRatio = "${gridCellRatio}:1"
        }

        fun bind(data: Data?) {
            // The grid shows only the preview GIF, and the original is used only on click.
            // SIZE_ORIGINAL makes Glide decode at the source's pixel size rather than the view's.
            Glide.with(itemView)
                .load(data?.images?.previewGif?.url).override(SIZE_ORIGINAL).into(imageView)
        }

        override fun onClick(view: View) {
            // The position is read at click time because the holder may have moved since it was
            // bound.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val data = getItem(position)
            // The keyboard is hidden before the listener receives the sticker.
            ViewUtils.hideKeyboard(itemView)
            stickerSelectedListener.onStickerSelected(
                ImageSource.create(Uri.parse(data?.images?.original?.url)))
        }
    }
}
