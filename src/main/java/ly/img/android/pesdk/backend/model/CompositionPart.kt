/*
 * Describes one segment of a composition: its audio and video sources, trim range and global start
 * and end in nanoseconds, links to neighbouring segments, and update listeners.
 */
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

interface CompositionPart {

    val audioSource: AudioSource
    val videoSource: VideoSource

    fun getGlobalPresentationTimeInNano(renderTimeInNano: Long): Long
    fun getInternalPresentationTimeInNano(renderTimeInNano: Long, ignoreTrim: Boolean = false): Long

    val isLast: Boolean
    val isTrimmed: Boolean

    /**
     * Both neighbour links are mutable, so segments form a doubly linked chain that callers can
     * relink.
     */
    var nextItem: CompositionPart?
    var prevItem: CompositionPart?

    val trimDurationInNano: Long
    val durationInNano: Long
    var trimStartInNano: Long
    var trimEndInNano: Long
    val globalStartInNano: Long
    val globalEndInNano: Long

    fun addListener(listener: CompositionPartUpdateListener)

    fun removeListener(listener: CompositionPartUpdateListener)
}
