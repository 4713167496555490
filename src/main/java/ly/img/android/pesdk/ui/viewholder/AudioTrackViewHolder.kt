package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import kotlin.math.roundToInt

/**
 * Binds an audio track item to a list row in two steps. bindData(data) first shows the title and
 * artist from the track asset and any thumbnail. createAsyncData then fetches the title, artist,
 * duration and cover into an ArtistInfo. That ArtistInfo is passed to bindData(data, artistInfo)
 * to fill in the rest. A click on the content holder raises item click, then selection.
 */
@Keep
class AudioTrackViewHolder @Keep constructor(view: View) :
    DataSourceListAdapter.DataSourceViewHolder<AudioTrackItem, AudioTrackViewHolder.ArtistInfo>(view), View.OnClickListener {

    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)

    /**
     * Fallback cover decoded at 64 dp square, only the first time a track without its own cover
     * needs one.
     */
    private val defaultCover: Bitmap by lazy {
        ImageSource
            .create(R.drawable.imgly_placeholder_album_cover)
            .getBitmap((64 * uiDensity).roundToInt(), (64 * uiDensity).roundToInt(), true)
    }

    data class ArtistInfo(
        val title: String,
        val artist: String,
        val durationInSeconds: Int,
        val cover: Bitmap?)

    private val imageView: ImageSourceView? = view.findViewById(R.id.image)
    private val labelView: TextView? = view.findViewById(R.id.label)
    private val artistView: TextView? = view.findViewById(R.id.artist)
    private val durationView: TextView? = view.findViewById(R.id.duration)
    private val playPauseIconView: View? = view.findViewById(R.id.play_pause_icon)
    private val contentHolder: View? = view.findViewById<View>(R.id.contentHolder)?.apply {
        setOnClickListener(this@AudioTrackViewHolder)
    }

    override fun createAsyncData(data: AudioTrackItem): ArtistInfo? {
        val sound = data.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
        if (sound != null) {
            val title = sound.fetchTitle()
            val artist = sound.fetchArtist()
            val duration = sound.fetchDuration()
            // The cover is fetched only when the item has no thumbnail and the row has an image
            // view; otherwise it stays null and the thumbnail shown by bindData(data) is kept.
            val cover: Bitmap? = if (!data.hasThumbnail() && imageView != null) {
                sound.fetchCover() ?: defaultCover
            } else {
                null
            }

            return ArtistInfo(title, artist, duration, cover)
        }

        // A null result means the item's track was not found in the asset map.
        return null

    }

    override fun bindData(data: AudioTrackItem) {
        val sound = data.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
        // Shows any known text immediately and clears labels when no track asset matches, so a
        // reused row does not keep old text.
        labelView?.text = sound?.title ?: ""
        artistView?.text = sound?.artist ?: ""

        if (data.hasThumbnail()) {
            data.getThumbnailSource()?.let {
                imageView?.setImageSource(it)
            }
        }
    }

    override fun bindData(data: AudioTrackItem, artistInfo: ArtistInfo) {
        super.bindData(data, artistInfo)

        labelView?.text = artistInfo.title
        artistView?.text = artistInfo.artist

        durationView?.apply {
            val duration = artistInfo.durationInSeconds
            // secondsInMins holds whole minutes and totalSeconds the remainder; 125 s gives 2 and
            // 5.
            val secondsInMins = Math.floor(duration / 60.0).toLong()
            val totalSeconds = (duration - secondsInMins * 60).toLong()
            text = resources.getString(R.string.vesdk_audio_composition_track_time, secondsInMins, totalSeconds)
        }

        artistInfo.cover?.let {
            imageView?.setImageBitmap(it)
        }
    }

    override fun setSelectedState(selected: Boolean) {
        contentHolder?.isSelected = selected
        // The play/pause icon is enabled only on the selected row.
        playPauseIconView?.isEnabled = selected
    }

    override fun onClick(v: View) {
        dispatchOnItemClick()
        dispatchSelection()
    }
}
