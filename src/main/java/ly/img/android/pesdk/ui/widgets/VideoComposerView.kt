/*
 * Shows the clips of the video composition as a horizontal list, optionally ending in an add item,
 * and lets the user reorder, select or add clips. On attach it wraps
 * videoCompositionSettings.videos in a DelegateWrapperList, installs a fresh DataSourceListAdapter
 * and attaches an ItemTouchHelper. Tapping a clip makes it the selected part in VideoState and
 * opens the trim sub tool. Tapping the add item opens the video library panel through reflection
 * or, failing that, an activity for the configured intent, and adds the returned videos as
 * composition parts on the main thread. During a drag TouchCallback only moves adapter rows; the
 * new order is written to the settings in clearView. trailingItemCount keeps the add item fixed at
 * the end during drags.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.widget.Toast
import androidx.annotation.Keep
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.InvocationTargetException
import ly.img.android.PESDK
import ly.img.android.SourceType
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.VideoLibraryToolPanel
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder
import ly.img.android.pesdk.utils.DownloadUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

open class VideoComposerView @Keep @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  itemPaddingId: Int = 0
) : HorizontalListView(context, attributeSet, itemPaddingId) {

  /**
   * Resolved from the state handler through stateHandlerResolve and read by the click and drag
   * callbacks that are set up after attach.
   */
  private val uiConfig: UiConfigComposition by stateHandlerResolve<UiConfigComposition>()
  private val menuState: UiStateMenu by stateHandlerResolve<UiStateMenu>()
  private val videoState: VideoState by stateHandlerResolve<VideoState>()
  internal val videoCompositionSettings: VideoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()

  /**
   * Replaced on every setListAdapter call; TouchCallback reads this property, so it always works
   * with the current adapter.
   */
  internal var listAdapter = DataSourceListAdapter()
  // Number of trailing non-clip items in the list: 1 when the add item is shown, 0 otherwise.
  private var trailingItemCount = 0
  /**
   * Created on first access, attaching itself to this view; onDetachedFromUI destroys it, so a
   * later attach builds a new helper.
   */
  private var itemTouchHelper = SingletonReference {
    ItemTouchHelper(TouchCallback()).also {
      it.attachToRecyclerView(this)
    }
  }


  /**
   * stateHandler must not be null here because of the !! below.
   */
  override fun onAttachedToUI(stateHandler: StateHandler?) {
    super.onAttachedToUI(stateHandler)

    val allowAddVideoClips = stateHandler!!.get(UiConfigComposition::class).allowAddVideoClips
    // The adapter setup is posted to the view's message queue, so it runs on the main thread after
    // this call returns.
    post {

      trailingItemCount = if (allowAddVideoClips) 1 else 0
      // The add-item factory is passed only when adding is allowed, together with the matching
      // trailingItemCount of 1; each composition part is shown through a VideoItem.
      setListAdapter(DelegateWrapperList(
        videoCompositionSettings.videos,
        if (allowAddVideoClips) ({ VideoAddItem() }) else null,
        trailingItemCount,
        { VideoItem(this) }
      ))

      // The first access to value already attaches the helper, and ItemTouchHelper ignores a
      // repeated attach to the same RecyclerView.
      itemTouchHelper.value.attachToRecyclerView(this)

      itemAnimator = DefaultItemAnimator()
    }

  }

  /**
   * Each call builds a new adapter, so the click listener is always registered on the adapter that
   * is shown.
   */
  private fun setListAdapter(list: List<DataSourceInterface>) {
    listAdapter = DataSourceListAdapter()
    listAdapter.data = list
    adapter = listAdapter

    listAdapter.setOnItemClickListener { dsi ->
      when (dsi) {
        is VideoAddItem -> addVideoAction()
        is VideoItem -> {
          videoState.selectedPart = dsi.video
          menuState.openSubTool("imgly_tool_composition_trim")
          // switch the sub tool
        }
      }
    }
  }

  /**
   * Looks up VideoLibraryToolPanel.openIfEnabled by reflection and calls it. Any of the caught
   * lookup or invocation errors yields false, which makes addVideoAction fall back to the picker
   * intent.
   */
  fun tryToOpenLibrary(): Boolean {
    try {
      return VideoLibraryToolPanel::class.java.getDeclaredMethod(
        "openIfEnabled",
        StateHandler::class.java
      ).invoke(
        null,
        (context as ImgLyContext).stateHandler
      ) as Boolean
    } catch (noClassDef: NoClassDefFoundError) {
    } catch (classNotFoundException: ClassNotFoundException) {
    } catch (methodNotFound: NoSuchMethodException) {
    } catch (illegalAccess: IllegalAccessException) {
    } catch (invocationTargetException: InvocationTargetException) {
    }
    return false
  }

  @SuppressLint("NotifyDataSetChanged")
  protected fun addVideoAction() {
    if (tryToOpenLibrary()) {
      return
    }

    val activity = (context as ImgLyContext).activity
    val intent = Intent(uiConfig.addVideoIntent)
    // Lets this app read the content URIs that the picking activity returns.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      // The callback ignores cancelled results and results without data.
      activity.getActivityResult(intent) { result, data ->
        if (data == null || result != Activity.RESULT_OK) {
          return@getActivityResult
        }

        val images = mutableListOf<VideoPart>()
        val clipData = data.clipData

        // A multi-selection arrives as clipData. Each item is downloaded if needed, and items not
        // detected as VIDEO are skipped without a message.
        if (clipData != null) {
          val itemCount = clipData.itemCount
          (0 until itemCount).forEach {
            val imageUri =
              clipData.getItemAt(it).uri?.let { uri -> DownloadUtils.downloadIfNeeded(stateHandler, uri) }
            if (imageUri != null && SourceType.detectTypeSafe(imageUri) === SourceType.VIDEO) {
              images.add(VideoPart(imageUri))
            }
          }
        } else {
          // A single result is handled like one clip item, but a non-video source shows a toast
          // instead of being skipped silently.
          val imageUri = data.data?.let { uri -> DownloadUtils.downloadIfNeeded(stateHandler, uri) }
          if (imageUri != null && SourceType.detectTypeSafe(imageUri) === SourceType.VIDEO) {
            images.add(VideoPart(imageUri))
          } else {
            ThreadUtils.runOnMainThread {
              Toast.makeText(
                PESDK.getAppContext(),
                ly.img.android.R.string.imgly_unknown_source_from_gallery,
                Toast.LENGTH_LONG
              ).show()
            }
          }

        }

        // Adds the parts and refreshes the adapter on the main thread, in list order. When no
        // video was accepted, this still revalidates and redraws the list.
        ThreadUtils.syncWithMainThread {
          images.forEach {
            videoCompositionSettings.addCompositionPart(it)
          }
          listAdapter.revalidateData()
          listAdapter.notifyDataSetChanged()
        }
      }
    } catch (e: ActivityNotFoundException) {
      // Reached when no activity handles the add-video intent.
      ThreadUtils.runOnMainThread {
        Toast.makeText(
          PESDK.getAppContext(),
          ly.img.android.R.string.imgly_no_gallery_found,
          Toast.LENGTH_LONG
        ).show()
      }
      return
    }

  }

  /**
   * Detaches the touch helper and drops the click listener, which captures this view.
   */
  override fun onDetachedFromUI(stateHandler: StateHandler?) {
    super.onDetachedFromUI(stateHandler)
    itemTouchHelper.destroy { it.attachToRecyclerView(null) }
    listAdapter.setOnItemClickListener(null)
  }

  override fun onDragEvent(event: DragEvent): Boolean {
    return super.onDragEvent(event)
  }

  /**
   * Enables horizontal and start/end drags; the swipe flags are 0, so onSwiped is never triggered.
   */
  @Keep
  inner class TouchCallback : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.START or ItemTouchHelper.END,
    0
  ) {
    /**
     * Holds the last holder a row was moved onto. If it is non-null when the drag ends, clearView
     * commits the move.
     */
    private var latestTarget: RecyclerView.ViewHolder? = null

    override fun onMove(
      recyclerView: RecyclerView,
      viewHolder: RecyclerView.ViewHolder,
      target: RecyclerView.ViewHolder
    ): Boolean {
      val from = viewHolder.adapterPosition
      val to = target.adapterPosition

      // When shown, the add item sits at the end of the list, so itemCount - 2 is the last index a
      // clip can occupy; without it, itemCount - 1 is. With three clips plus the add item, itemCount
      // is 4 and clips use indexes 0 to 2.
      val last = listAdapter.itemCount - 1 - trailingItemCount

      // The last entry can't be moved and nothing can be moved behind it
      if (from > last || to > last) {
        cancelLongPress()
        return false
      }

      // Both holders must show clips; the add item binds no VideoItem.
      val fromView = unwrapViewHolder(viewHolder) as? VideoItemViewHolder
      val toView = unwrapViewHolder(target) as? VideoItemViewHolder

      if (fromView != null && toView != null) {
        latestTarget = target
        // Only the adapter rows move here; the composition keeps its old order until clearView.
        listAdapter.notifyItemMoved(from, to)
        return true
      }
      cancelLongPress()
      return false
    }

    /**
     * The scroll step grows with how far the dragged view sticks out, ignoring elapsed time: 50 px
     * beyond the edge gives 5 px per call.
     */
    override fun interpolateOutOfBoundsScroll(
      recyclerView: RecyclerView,
      viewSize: Int,
      viewSizeOutOfBounds: Int,
      totalSize: Int,
      msSinceStartScroll: Long
    ): Int {
      // return a higher value if you want the drag scrolling to go faster.
      return viewSizeOutOfBounds / 10
    }

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
      // Rows past the last clip, that is the add item, get no drag directions. With three clips
      // and the add item, position 3 is greater than 2, so it returns 0.
      return if (viewHolder.adapterPosition > listAdapter.itemCount - 1 - trailingItemCount) {
        0
      } else {
        super.getDragDirs(recyclerView, viewHolder)
      }
    }


    /**
     * Only clears latestTarget, so a new drag starts with no pending move.
     */
    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
      latestTarget = null
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }


    @SuppressLint("NotifyDataSetChanged")
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
      super.clearView(recyclerView, viewHolder)

      // No move happened during the drag, so there is nothing to commit.
      val latest = latestTarget ?: return

      // After the visual moves, the dragged holder's adapter position is its final index: a clip
      // dragged from 0 past two others reports 2.
      val to = viewHolder.adapterPosition

      val last = listAdapter.itemCount - 1 - trailingItemCount
      if (to <= last) {
        val fromView = unwrapViewHolder(viewHolder) as? VideoItemViewHolder
        val toView = unwrapViewHolder(latest) as? VideoItemViewHolder
        val fromIndex = fromView

        if (fromView != null && toView != null) {

          // The move runs between acquirePartListReadLock and releasePartListReadLock, and finally
          // releases the lock even if the move throws.
          videoCompositionSettings.acquirePartListReadLock()
          try {
            fromIndex?.data?.video?.let {
              videoCompositionSettings.moveCompositionParts(it, to)
              // Rebinds every row from the reordered composition.
              listAdapter.notifyDataSetChanged()
            }
          } finally {
            videoCompositionSettings.releasePartListReadLock()
          }
        }
      }
      latestTarget = null
    }

  }

  /**
   * Presents one composition part, using its video source's thumbnail as the image. equals is
   * identity only, so two items for the same part are not equal.
   */
  @Keep
  class VideoItem constructor(
    val video: CompositionPart
  ) : AbstractItem(null, video.videoSource.getThumbnailImageSource()) {


    override fun getLayout(): Int = R.layout.imgly_list_item_video_thump
    override fun getViewHolderClass(): Class<VideoItemViewHolder> = VideoItemViewHolder::class.java

    override fun isSelectable(): Boolean = true

    override fun equals(other: Any?): Boolean {
      if (this === other) return true // exactly the same object

      return false
    }

    /**
     * Falls back to "unknown" because the name passed to AbstractItem is null.
     */
    override fun toString(): String = name ?: "unknown"
    override fun hashCode(): Int {
      return super.hashCode()
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoItem> = object : Parcelable.Creator<VideoItem> {
        /** {@inheritDoc} */
        override fun createFromParcel(source: Parcel): VideoItem {
          throw NotImplementedError()
        }

        /** {@inheritDoc} */
        override fun newArray(size: Int): Array<VideoItem?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Every VideoAddItem equals any other, and the constant hash code of 0 stays consistent with
   * that.
   */
  @Keep
  class VideoAddItem : AbstractItem("Video1") {
    override fun getLayout(): Int = R.layout.imgly_list_item_video_add
    override fun getViewHolderClass(): Class<VideoItemViewHolder> = VideoItemViewHolder::class.java
    override fun isSelectable(): Boolean = false
    override fun equals(other: Any?): Boolean = other?.javaClass == VideoAddItem::class.java
    override fun hashCode(): Int = 0

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoAddItem> = object : Parcelable.Creator<VideoAddItem> {
        /** {@inheritDoc} */
        override fun createFromParcel(source: Parcel): VideoAddItem {
          return VideoAddItem()
        }

        /** {@inheritDoc} */
        override fun newArray(size: Int): Array<VideoAddItem?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Keeps the bound item only when it is a VideoItem; for the add item data stays null, which
   * TouchCallback uses to refuse moves.
   */
  @Keep
  class VideoItemViewHolder constructor(v: View) : DefaultViewHolder(v) {

    var data: VideoItem? = null

    @SuppressLint("SetTextI18n")
    override fun bindData(item: AbstractItem) {
      super.bindData(item)
      data = item as? VideoItem
    }
  }
}
