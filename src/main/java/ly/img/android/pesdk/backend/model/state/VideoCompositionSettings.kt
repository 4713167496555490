/*
 * Keeps an ordered list of video composition parts, each a source clip with a trim range, behind a
 * fair read-write lock, and maps positions on the joined timeline to part indexes. Each part finds
 * its global start by following its previous-item link, and that link can only be read while the
 * part holds a back-reference to these settings. Add, move, swap, remove and clear take the write
 * lock and then send list events. Adds, removes and trim edits also recompute the duration in
 * VideoState, and all but one path reset TrimSettings. onCreate and the source-info event fill the
 * list from the loaded video source. Callers that read several parts hold the read lock through
 * readVideoList or the acquire/release pair.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.WeakCallSet
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod

/**
 * This is the videos list settings.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "unused", "WeakerAccess")
open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * Set by the LoadSettings source event and cleared at the end of onSourceInfoAvailable. While it
   * is false, a list that already has a first part is left alone.
   */
  private var sourceChanged = false

  private val videoState: VideoState by stateHandlerResolve<VideoState>()

  private val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()

  private var videosValue by value(DataSourceArrayList<CompositionPart>(true), revertStrategy = RevertStrategy.NONE, isChangeMarker = true)
  /**
   * A fair lock grants access roughly in arrival order, so readers cannot starve writers.
   * Reentrancy lets internalGetIndex take the read lock again inside getPartIndex.
   */
  private val videoLock = ReentrantReadWriteLock(true)

  /**
   * Returns a list of videos.
   */
  val videos: List<CompositionPart> get() = videosValue
  /**
   * Returns 1, not 0, for an empty list.
   */
  val stopInNano: Long
    get() = videos.lastOrNull()?.globalEndInNano ?: 1L
  /**
   * Equals 0 for an empty list. Since the first part starts at 0, parts trimmed to 2s and 3s give
   * 5s.
   */
  val durationInNano: Long
    get() = (videos.lastOrNull()?.globalEndInNano ?: 0L) - (videos.firstOrNull()?.globalStartInNano ?: 0L)

  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.COMPOSITION)
  }

  /**
   * @param timeInNano time in nanoseconds
   * @param offset     the offset to the index
   * @param loop       [true] to calculate the index loop over all parts
   * @return return the part index to [timeInNano] or -1 if no index for that time
   */
  fun getPartIndex(timeInNano: Long, offset: Int = 0, loop: Boolean = false): Int = videoLock.read {
    internalGetIndex(timeInNano, offset, loop)
  }

  fun getPart(
      timeInNano: Long,
      offset: Int = 0,
      loop: Boolean = false,
      ignoreTrim: Boolean = false
  ): CompositionPart? = videoLock.read {
    // getOrNull turns the -1 "no part" result into null.
    videos.getOrNull(internalGetIndex(timeInNano, offset, loop, ignoreTrim))
  }

  private fun internalGetIndex(
      timeInNano: Long,
      offset: Int = 0,
      loop: Boolean = false,
      ignoreTrim: Boolean = false
  ): Int = videoLock.read {
    val trimStartInNano = if (ignoreTrim) 0L else trimSettings.startTimeInNanoseconds
    val trimEndOriginal = trimSettings.endTimeInNanoseconds
    // A negative trim end means no end is set, so the window runs to the full composition
    // duration.
    val trimEndInNano: Long? = if (ignoreTrim || trimEndOriginal < 0) null else trimEndOriginal

    val maxTime: Long = trimEndInNano ?: durationInNano
    val minTime: Long = trimStartInNano

    val time: Long

    if (loop) {
      // Wraps the time into the trim window; butMin(1) avoids dividing by zero on an empty window.
      // With min 1s, max 5s and time 6.5s: (5.5 % 4) + 1 = 2.5s.
      time = (timeInNano - minTime) % (maxTime - minTime).butMin(1) + minTime
    } else {
      if (timeInNano < minTime || maxTime < timeInNano) {
        return -1
      }
      time = timeInNano
    }

    // collect all video parts offsets
    var index = 0
    // minIndex is the first part that ends at or after the trim start, maxIndex the last part that
    // starts at or before the window end, and realIndex the last part that starts at or before the
    // time. For parts 0–2s, 2–5s and 5–6s at time 3s, realIndex is 1.
    var minIndex = -1
    var maxIndex = -1
    var realIndex = -1
    var partStartInNano = 0L
    while (index < videos.size) {
      val videoPart = videos[index]
      if (videoPart.globalEndInNano >= minTime && minIndex == -1) {
        minIndex = index
      }
      if (partStartInNano <= maxTime) {
        maxIndex = index
      }
      if (partStartInNano <= time) {
        realIndex = index
      }
      // calculate next end offset
      index++
      partStartInNano += videoPart.trimDurationInNano
    }

    if (realIndex < 0) {
      return -1
    }

    if (loop) {
      // Wraps the offset part within minIndex..maxIndex. With min 0, max 2, realIndex 2 and offset
      // 1: (3).floorMod(3) = 0, the first part. With offset -1 from index 0, floorMod gives 2
      // rather than a negative number.
      index = minIndex + (realIndex + offset - minIndex).floorMod((maxIndex - minIndex + 1).butMin(1))
    } else {
      index = realIndex + offset
    }

    // Without looping, an offset that leaves the visible parts gives -1.
    if (minIndex > index || index > maxIndex) {
      return -1
    }

    return index
  }

  override fun onCreate() {
    super.onCreate()
    val loadedSource = getStateModel(LoadState::class.java).videoSource
    if (loadedSource != null && loadedSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
      // A single part is built from the loaded source only when the list is empty, so parts
      // already present are kept.
      if (videosValue.size == 0) {
        videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(loadedSource)))
      }
    }
    // The back-reference is weak and is not written to the parcel, so it is attached here. Without
    // it, each part's next/prev links read as null and every part would start at global time 0.
    videosValue.forEach { (it as CompositionPartImpl).settings = this }
    // Set to -1 when empty, whereas onUpdateVideoTime uses the end minus 1, or 1.
    videoState.durationInNano = videos.lastOrNull()?.globalEndInNano ?: -1
  }

  /**
   * Add a [VideoPart] object to the composition
   */
  fun addCompositionPart(videoPart: ly.img.android.pesdk.backend.model.VideoPart) {
    // put the video into the load settings if no video jet
    if (videosValue.isEmpty()) {
      // For the first part, its URI becomes the load source if none is set. This runs before the
      // licence check.
      val loadSettings = getStateModel(LoadSettings::class)
      if (loadSettings.source == null) {
        loadSettings.source = videoPart.videoSource.sourceAsUri
      }
    }

    // Without the COMPOSITION feature the part is not added, although the load source may already
    // have been set above.
    if (!isAllowedWithLicensed()) {
      return
    }
    videoLock.write {
      videosValue.add(CompositionPartImpl(videoPart).apply {
        settings = this@VideoCompositionSettings
      })
    }
    onUpdateVideoTime()
    dispatchEvent(Event.VIDEO_ADDED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  @OnEvent(LoadSettings.Event.SOURCE)
  protected fun onSourceChanged() {
    sourceChanged = true
  }

  @OnEvent(LoadState.Event.SOURCE_INFO)
  protected fun onSourceInfoAvailable() {
    // The first part is read under the lock, but the checks below use it after the lock is
    // released.
    val firstPart = videoLock.read {
      videos.firstOrNull()
    }
    // Nothing is done unless the source changed or the list is empty.
    if (!sourceChanged && firstPart != null) {
      return
    }
    val loadedSource = getStateModel(LoadState::class.java).videoSource ?: return
    if (loadedSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
      // A first part from a different source replaces the whole list with one part. If the source
      // is the same but the part is trimmed, the trim is reset to the full length, and each trim
      // setter calls onUpdateVideoTime.
      if (firstPart?.videoSource != loadedSource) {
        videoLock.write {
          videosValue.clear()
          videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(loadedSource)).apply {
            settings = this@VideoCompositionSettings
          })
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
      } else if (firstPart.isTrimmed) {
        firstPart.trimStartInNano = 0
        firstPart.trimEndInNano = firstPart.videoSource.fetchFormatInfo()?.durationInNano ?: 0L
      }
      // Passing false updates the duration but leaves TrimSettings unchanged.
      onUpdateVideoTime(false)
    }
    sourceChanged = false
  }

  /**
   * Move a composition part to another index.
   *
   * @param part             the composition part to move
   * @param newListPosition: The new list position
   */
  fun moveCompositionParts(part: CompositionPart, newListPosition: Int) {
    videoLock.write {
      videosValue.remove(part)
      // The new position applies to the list after removal. Moving A to 2 in [A,B,C] gives [B,C]
      // and then [B,C,A].
      videosValue.add(newListPosition, part)
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swap to composition parts
   *
   * @param part             the composition part to move
   * @param with         the composition part to swap
   */
  fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
    videoLock.write {
      val partIndex = videos.indexOf(part)
      val partTwoIndex = videos.indexOf(with)
      // Parts that are not found, or a part swapped with itself, leave the order unchanged. The
      // event is still sent.
      if (partIndex >= 0 && partTwoIndex >= 0 && partIndex != partTwoIndex) {
        videosValue.swap(partIndex, partTwoIndex)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swap to composition parts
   *
   * @param partIndex             the composition part to move
   * @param partTwoIndex         the composition part to swap
   */
  fun swapCompositionParts(partIndex: Int, partTwoIndex: Int) {
    videoLock.write {
      // Negative or equal indexes leave the list unchanged; the event is sent either way.
      if (partIndex >= 0 && partTwoIndex >= 0 && partIndex != partTwoIndex) {
        videosValue.swap(partIndex, partTwoIndex)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * The read lock is held for the whole action and released in finally, even if the action throws
   * or returns non-locally from this inline function.
   */
  inline fun <T> readVideoList(action: (videoList: List<CompositionPart>) -> T): T {
    acquirePartListReadLock()
    try {
      return action(videos)
    } finally {
      releasePartListReadLock()
    }
  }

  /**
   * You should call this method before reading more than a single part from [videos]
   * This guaranties that the part list in not changed while you enumerate the [videos]
   */
  fun acquirePartListReadLock() {
    // Each call must be paired with releasePartListReadLock on the same thread. Unlocking a read
    // lock the thread does not hold throws IllegalMonitorStateException.
    videoLock.readLock().lock()
  }

  /**
   * Call this method when you read the whole part list.
   *
   * @see acquirePartListReadLock for more information
   */
  fun releasePartListReadLock() {
    videoLock.readLock().unlock()
  }

  /**
   * Guaranties that the whole part list is locked to write. The same lock hold by [readVideoList]
   *
   * @see readVideoList for more information
   */
  @Suppress("unused")
  internal fun acquirePartListWriteLock() {
    // A thread holding the read lock must release it first, because ReentrantReadWriteLock cannot
    // upgrade a read lock to a write lock and would block forever.
    videoLock.writeLock().lock()
  }

  /**
   * @see acquirePartListWriteLock for more information
   */
  @Suppress("unused")
  internal fun releasePartListWriteLock() {
    videoLock.writeLock().unlock()
  }

  /**
   * Deletes a composition part from the composition.
   *
   * @param part: The composition part to delete
   */
  fun removeCompositionPart(part: CompositionPart?) {
    // A null part is ignored and sends no events; a part not in the list still triggers both
    // events.
    if (part != null) {
      videoLock.write {
        videosValue.remove(part)
      }
      dispatchEvent(Event.VIDEO_REMOVED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
      onUpdateVideoTime()
    }
  }

  /**
   * Deletes all composition parts from the composition.
   */
  fun deleteAllVideos() {
    videoLock.write {
      videosValue.clear()
    }
    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
    onUpdateVideoTime()
  }

  /**
   * @param updateTrim <code>true</code> - also update trim settings
   */
  private fun onUpdateVideoTime(updateTrim: Boolean = true) {
    videoState.apply {
      // The duration becomes the last global end minus one nanosecond, or 1 when empty. An end of
      // 5_000_000_000 gives 4_999_999_999.
      durationInNano = videos.lastOrNull()?.let { it.globalEndInNano - 1 } ?: 1L
    }
    if (updateTrim) {
      trimSettings.apply {
        startTimeInNanoseconds = 0
        // -1 marks the trim end as unset, matching the negative check in internalGetIndex.
        endTimeInNanoseconds = -1
      }
    }
    dispatchEvent(Event.VIDEO_TIME_CHANGED)
  }

  override fun hasNonDefaults(): Boolean {
    val loadedSource = getStateModel(LoadState::class.java).videoSource
    val firstPart = videos.firstOrNull()
    // Differs from the default if there are several parts, or if the single part uses another
    // source than the loaded one or is trimmed.
    return videos.size > 1
        || (firstPart != null
        && (firstPart.videoSource != loadedSource || firstPart.isTrimmed))
  }

  /**
   * Its trim end defaults to -1. CompositionPartImpl replaces any non-positive end with the source
   * duration.
   */
  class VideoPart constructor(
      videoSource: VideoSource,
      trimStartInNano: Long = 0,
      trimEndInNano: Long = -1
  ) : ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano) {

    constructor(
        uri: Uri,
        trimStartInNano: Long = 0,
        trimEndInNano: Long = -1
    ) : this(VideoSource.create(uri), trimStartInNano, trimEndInNano)
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "VideoCompositionSettings"

    /**
     * Event will be send if a new [VideoPart]
     * have been added to the composition.
     */
    const val VIDEO_ADDED = CLASS + ".VIDEO_ADDED"

    /**
     * Event will be send if [VideoPart] will be removed from composition.
     */
    const val VIDEO_REMOVED = CLASS + ".VIDEO_REMOVED"

    /**
     * Event will be send there is a change to the content of the video list.
     * Using this event you can detect changes to the composition.
     */
    const val VIDEO_LIST_CHANGED = CLASS + ".VIDEO_LIST_CHANGED"

    /**
     * Event will be send if the start/end time changes.
     */
    const val VIDEO_TIME_CHANGED = CLASS + ".VIDEO_START_TIME"

    const val STATE_REVERTED = CLASS + ".STATE_REVERTED"
  }

  /**
   * Identity is the uuid, which survives a parcel round trip, so remove and indexOf on the list
   * find restored parts.
   */
  private class CompositionPartImpl(
      videoPart: ly.img.android.pesdk.backend.model.VideoPart,
      private val uuid: String = UUID.randomUUID().toString()
  ) : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable, CompositionPart {
    override val isLast: Boolean
      get() = nextItem == null

    override val videoSource: VideoSource = videoPart.videoSource
    override val audioSource: AudioSource = AudioSource.create(videoSource)

    override var trimStartInNano: Long = videoPart.trimStartInNanoseconds
      set(value) {
        field = value
        onChanged()
      }
    /**
     * A non-positive trim end becomes the source duration, or 0 if the format is unknown.
     */
    override var trimEndInNano: Long = videoPart.trimEndInNanoseconds.takeIf {
      it > 0
    } ?: videoSource.fetchFormatInfo()?.durationInNano ?: 0
      set(value) {
        field = value
        onChanged()
      }

    /**
     * Recurses through the previous links, so each part starts where the one before it ends; the
     * first part starts at 0.
     */
    override val globalStartInNano: Long
      get() = prevItem?.globalEndInNano ?: 0L

    override val globalEndInNano: Long
      get() = globalStartInNano + trimDurationInNano

    /**
     * A trim of 1s–4s gives 3s. A trim end of 0, for example when the format is unknown, falls
     * back to the full source duration.
     */
    override val trimDurationInNano: Long
      get() = if (trimEndInNano > 0L) trimEndInNano - trimStartInNano else durationInNano

    override val durationInNano: Long
      get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0L

    override var nextItem: CompositionPart? = null
      get() = settings?.let {
        it.videoLock.read {
          field
        }
      }

    override var prevItem: CompositionPart? = null
      get() = settings?.let {
        it.videoLock.read {
          field
        }
      }

    private val listeners = ListenerSet()
    /**
     * Weak, so a part does not keep the settings alive. It is not parcelled and must be reattached
     * after restoring.
     */
    var settings: VideoCompositionSettings? by weak()

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<ly.img.android.pesdk.backend.model.VideoPart>(
            ly.img.android.pesdk.backend.model.VideoPart::class.java.classLoader
        )!!,
        parcel.readString()!!
    )

    /**
     * An unknown source duration counts as 0, so a part with trim start 0 and trim end 0 is not
     * trimmed.
     */
    override val isTrimmed: Boolean
      get() = (trimStartInNano != 0L) || (trimEndInNano != (videoSource.fetchFormatInfo()?.durationInNano ?: 0L))

    private fun onChanged() {
      // Every trim edit recomputes the composition duration, resets TrimSettings and notifies the
      // part's listeners.
      settings?.onUpdateVideoTime()
      listeners.onCompositionPartTrimUpdated(this)
    }

    override fun addListener(listener: CompositionPartUpdateListener) {
      listeners.add(listener)
    }

    override fun removeListener(listener: CompositionPartUpdateListener) {
      listeners.remove(listener)
    }

    override fun getInternalPresentationTimeInNano(timeInNano: Long, trim: Boolean): Long {
      val startInNano = globalStartInNano
      val trimOffset = trimStartInNano
      // Converts global time to source time. A part starting globally at 2s with trim start 1s
      // maps 3s to 2s; with trim it is clamped into the trim range.
      val relativePos = timeInNano - startInNano + trimOffset
      if (trim) {
        return relativePos.clamp(trimStartInNano, trimEndInNano)
      }
      return relativePos
    }

    override fun getGlobalPresentationTimeInNano(timeInNano: Long): Long {
      val startInNano = globalStartInNano
      val trimOffset = trimStartInNano
      // The inverse of the method above: source time 2s gives 2 + 2 − 1 = 3s globally.
      return timeInNano + startInNano - trimOffset
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Only the source, the trim range and the uuid are written; list links and settings are
      // rebuilt after restoring.
      dest.writeParcelable(ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano), flags)
      dest.writeString(uuid)
    }

    override fun describeContents(): Int {
      return 0
    }

    private class ListenerSet : WeakCallSet<CompositionPartUpdateListener>(), CompositionPartUpdateListener {
      override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        forEach {
          it.onCompositionPartTrimUpdated(part)
        }
      }
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return uuid == (other as? CompositionPartImpl)?.uuid
    }

    override fun hashCode(): Int {
      return uuid.hashCode()
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<CompositionPartImpl> {
        override fun createFromParcel(source: Parcel): CompositionPartImpl {
          return CompositionPartImpl(source)
        }

        override fun newArray(size: Int): Array<CompositionPartImpl?> {
          return arrayOfNulls(size)
        }
      }
    }

  }

  public override fun clone(): Any {
    return super.clone()
  }

  companion object {
    @JvmField
    val CREATOR = createCREATOR(::VideoCompositionSettings)
  }
}
