/*
 * Caches the chosen audio source, stops playing video when changes are kept, then hands the
 * earlier play state to a main-thread runnable.
 */
package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.utils.ThreadUtils

class AudioGalleryCacheRunnable(
    private val mAudioAsset: AudioTrackAsset?,
    private val mPanel: AudioGalleryToolPanel,
    private val mRevertChanges: Boolean
) : Runnable {

    override fun run() {
        // A null asset or source skips caching.
        mAudioAsset?.audioSource?.cacheUriIfNeeded(mPanel.stateHandler)

        // Read before stopping, so the main-thread step still learns that playback was active.
        val isPlaying = mPanel.videoState.isPlaying

        if (!mRevertChanges && isPlaying) {
            mPanel.videoState.stopVideo()
        }

        // Finish detaching on the main thread
        ThreadUtils.runOnMainThread(AudioGalleryMainThreadRunnable(mRevertChanges, mPanel, mAudioAsset, isPlaying))
    }
}
