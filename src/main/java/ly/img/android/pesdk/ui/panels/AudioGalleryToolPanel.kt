/*
 * Runs the audio gallery tool: it lists the audio track categories from UiConfigAudio, previews
 * tracks through a private AudioSourcePlayer, and hands the chosen track to AudioOverlaySettings
 * when the panel closes. A click on a category either fills the song list or shows a per-category
 * CustomAudioFragment in the custom container. Track selection lives in
 * UiStateAudio.selectedAudioTrackAsset, and the song list and every custom fragment share it, so a
 * new selection in one place releases the selection in the others. Fragments talk back through
 * lambdas that the panel assigns when it creates them. While the panel is open, the video's own
 * sound is muted, and onBeforeDetach restores the earlier mute state.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.CustomAudioTrackCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

open class AudioGalleryToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback {

  /**
   * Shared state objects are fetched once from the StateHandler, so changes made here are seen by
   * other tools that read the same instances.
   */
  private val uiConfig: UiConfigAudio = stateHandler[UiConfigAudio::class]
  internal val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
  internal val videoState: VideoState = stateHandler[VideoState::class]
  private val assetConfig: AssetConfig = stateHandler[AssetConfig::class]
  internal val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
  private val uiStateAudio: UiStateAudio = stateHandler[UiStateAudio::class]
  internal val audioComposition: AudioOverlaySettings = stateHandler[AudioOverlaySettings::class]

  /**
   * Owned by this panel and used only for previews; onBeforeDetach clears its source and stops it.
   */
  private val previewPlayer: AudioSourcePlayer = AudioSourcePlayer(stateHandler)

  override fun getLayoutResource() = LAYOUT

  final override fun feature() = Feature.AUDIO

  private lateinit var audioListAdapter: DataSourceListAdapter
  private lateinit var audioListView: RecyclerView
  private lateinit var categoryListAdapter: DataSourceListAdapter
  private lateinit var categoryListView: RecyclerView
  private lateinit var customAudioContainer: View
  /**
   * Nullable because the layout may not contain this view; createShowAnimator then animates
   * audioListView instead.
   */
  private var expandView: DraggableExpandView? = null
  private var wasMuted = false

  override fun preAttach(context: Context?, view: View) {
    super.preAttach(context, view)
    expandView = view.findViewById(R.id.expandView)
    audioListView = view.findViewById(R.id.songList)
    customAudioContainer = view.findViewById(R.id.customAudioContainer)

    // This id comes from the base UI R class, not the audio_composition R used for the other
    // views.
    categoryListView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList)
  }

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    // Clears fragments left from an earlier attach, so findFragmentByTag in onItemClick cannot
    // return a stale instance that lacks the listeners set by this panel.
    findAndRemoveAllCustomAudioFragments()

    // The callback is registered here and removed in onDetach; only the removal callbacks below
    // act on it.
    uiConfig.audioTrackLists.also { dataSource ->
      dataSource.addCallback(this)

      categoryListAdapter = DataSourceListAdapter()
      categoryListAdapter.setData(dataSource)

      categoryListAdapter.setOnItemClickListener(this)
      categoryListView.adapter = categoryListAdapter

      audioListAdapter = DataSourceListAdapter()
      audioListAdapter.setOnItemClickListener(this)
      audioListView.adapter = audioListAdapter
    }

    // Restores the last category by index by running the same click path a user tap would take.
    // For example, selectedCategory 2 reopens the third category and fills the song list or shows
    // its fragment.
    categoryListAdapter.data.let {
      val dsi = it[uiStateAudio.selectedCategory]
      categoryListAdapter.dispatchOnItemClick(dsi)
      categoryListAdapter.setSelection(dsi)
    }

    // Posted so the selection is applied after the current pass, once the song list has its data
    // from the click above; the saved asset is matched by id.
    if (isAudioTrackSelected()) {
      categoryListView.post {
        val data = audioListAdapter.data

        if (data is DataSourceIdItemList) {
          audioListAdapter.setSelection(
              data.findById(
                  uiStateAudio.selectedAudioTrackAsset?.id
              )
          )
        }
      }
    }
    // The video's own sound stays muted while this panel is open so only the preview track is
    // heard; onBeforeDetach restores the earlier mute state.
    wasMuted = trimSettings.isMuted
    trimSettings.isMuted = true
  }

  override fun createShowAnimator(panelView: View): Animator {
    val animator: Animator
    val set = AnimatorSet()
    val expandView = expandView ?: audioListView

    animator = set.also {
      it.playTogether(
          ObjectAnimator.ofFloat(categoryListView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0f),
          ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(expandView, "translationY", (expandView.height / 2f), 0f)
      )
      it.addListener(SetHardwareAnimatedViews(categoryListView, expandView))
      it.duration = 300
    }

    return animator
  }

  override fun createExitAnimator(panelView: View): Animator {
    val animator: Animator
    val set = AnimatorSet()
    animator = set.also {
      it.playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
          ObjectAnimator.ofFloat(panelView, "translationY", 0f, audioListView.height.toFloat())
      )
      it.addListener(SetHardwareAnimatedViews(panelView))
      it.duration = 300
    }

    return animator
  }

  override fun onBeforeDetach(
      panelView: View,
      immediate: Boolean
  ): Int {

    // The source is cleared before stop, so the player holds no track after the panel closes.
    previewPlayer.audioSource = null
    previewPlayer.stop()
    trimSettings.isMuted = wasMuted
    // The selection is captured and then cleared, so the next time the panel opens it starts with
    // nothing selected, while the async block still gets the chosen asset.
    val selectedAudioTrackAsset = uiStateAudio.selectedAudioTrackAsset
    uiStateAudio.selectedAudioTrackAsset = null

    ThreadUtils.runAsync {
      // Hand the chosen track over to the composition off the UI thread
      if (!immediate && selectedAudioTrackAsset != null) {
        audioComposition.audioOverlay = selectedAudioTrackAsset
      }
    }

    return super.onBeforeDetach(panelView, immediate)
  }

  override fun onDetach() {
    uiConfig.audioTrackLists.removeCallback(this)
    // Fragments are notified while they are still in the fragment manager, just before they are
    // removed.
    dispatchPanelClosedToCustomAudioFragments()

    findAndRemoveAllCustomAudioFragments()
  }

  private fun dispatchPanelClosedToCustomAudioFragments() {
    for (fragment in supportFragmentManager.fragments) {
      if (fragment is CustomAudioFragment) {
        fragment.onAudioPanelClosed()
      }
    }
  }

  /**
   * All custom fragments are removed in one transaction, and no transaction is started when none
   * exist. commitNow makes the removal finish before the caller goes on.
   */
  private fun findAndRemoveAllCustomAudioFragments() {
    var transaction: FragmentTransaction? = null
    for (fragment in supportFragmentManager.fragments) {
      if (fragment is CustomAudioFragment) {
        if (transaction == null) {
          transaction = supportFragmentManager.beginTransaction()
        }
        transaction?.remove(fragment)
      }
    }
    transaction?.commitNow()
  }

  //region Interaction system

  override fun onItemClick(item: AbstractIdItem) {
    when {
      item is AudioTrackCategoryItem -> {
        // Every custom fragment is hidden first, so only the current category's content is
        // visible.
        findAndHideAllCustomAudioFragments()

        audioListView.visibility = View.VISIBLE
        customAudioContainer.visibility = View.GONE

        val index = categoryListAdapter.getPosition(item)
        uiStateAudio.selectedCategory = index
        // The list scrolls back to the top before the new category's tracks replace the old ones.
        audioListView.scrollToPosition(0)
        audioListAdapter.setData(item.getAudioTrackList())

        // Opening is posted so it runs after the visibility changes above have been laid out.
        expandView?.post {
          expandView?.open()
        }
      }

      item is CustomAudioTrackCategoryItem -> {
        findAndHideAllCustomAudioFragments()
        audioListView.visibility = View.GONE
        customAudioContainer.visibility = View.VISIBLE

        val index = categoryListAdapter.getPosition(item)
        uiStateAudio.selectedCategory = index

        // The tag is built per category id, so each custom category keeps its own fragment between
        // clicks and is only created once.
        val customFragmentTag = CUSTOM_AUDIO_FRAGMENT_TAG + item.id
        var customAudioFragment = supportFragmentManager.findFragmentByTag(
            customFragmentTag
        )

        if (customAudioFragment == null) {

          try {
            // Created by reflection, so the class needs a no-argument constructor; on failure the
            // exception is printed and no fragment is added.
            customAudioFragment = item.fragmentClass.newInstance()

            // When a fragment picks an asset, any running preview source is dropped, and a new one
            // is built only when startPlay is set. The list selection is then cleared, and every
            // other custom fragment is asked to release its selection, so there is a single
            // selection across the panel.
            customAudioFragment.audioSelectedListener = { asset, startPlay ->
              val needStop = isAudioTrackSelected()
              if (needStop) {
                previewPlayer.audioSource = null
              }
              if (startPlay) {
                previewPlayer.audioSource = asset?.audioSource?.createPCMAudioData()
                if (previewPlayer.audioSource != null) {
                  previewPlayer.play()
                } else {
                  previewPlayer.stop()
                }
              }

              tryUnselectListItem()
              uiStateAudio.selectedAudioTrackAsset = asset

              if (asset != null) {
                for (fragment in supportFragmentManager.fragments) {
                  if (fragment is CustomAudioFragment) {
                    if (fragment === customAudioFragment) {
                      continue
                    }
                    fragment.onReleaseSelectionRequested()
                  }
                }
              }
            }

            // Requests are ignored while no preview source is loaded.
            customAudioFragment.setPlayerStateListener = { playState ->
              if (previewPlayer.audioSource != null) {
                when (playState) {
                  CustomAudioFragment.PlayState.PAUSED -> previewPlayer.pause()
                  CustomAudioFragment.PlayState.PLAY -> previewPlayer.play()
                  CustomAudioFragment.PlayState.STOPPED -> previewPlayer.stop()
                }
              }
            }

            // With no source loaded, the state is always reported as STOPPED; with a source, a
            // player that is neither playing nor stopped reports PAUSED.
            customAudioFragment.getPlayerStateListener = {
              val isReady = previewPlayer.audioSource != null
              when {
                isReady && previewPlayer.isPlaying -> CustomAudioFragment.PlayState.PLAY
                isReady && previewPlayer.isStopped -> CustomAudioFragment.PlayState.STOPPED
                isReady -> CustomAudioFragment.PlayState.PAUSED
                else -> CustomAudioFragment.PlayState.STOPPED
              }
            }

            // When one fragment asks for a pause, the song list selection is cleared and every
            // other custom fragment is paused, but the caller itself is not.
            customAudioFragment.requestPauseListener = {
              tryUnselectListItem()
              for (fragment in supportFragmentManager.fragments) {
                if (fragment is CustomAudioFragment) {
                  if (fragment === customAudioFragment) {
                    continue
                  }
                  fragment.onPauseRequested()
                }
              }
            }

            // State loss is allowed, so the add does not throw if the panel runs after the
            // activity has saved its state.
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.customAudioContainer,
                    customAudioFragment,
                    customFragmentTag
                )
                .commitAllowingStateLoss()
          } catch (e: Exception) {
            e.printStackTrace()
          }
        } else {
          // An existing fragment keeps its listeners and state and is only shown again.
          supportFragmentManager.beginTransaction()
              .show(customAudioFragment)
              .commitAllowingStateLoss()
        }

        expandView?.post {
          expandView?.open()
        }
      }

      item is AudioTrackItem -> {
        // The video sound is muted again, in case a custom fragment or other code changed it.
        trimSettings.isMuted = true

        val data = item.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
        // A click on the track that is already selected deselects it. For example, with track A
        // selected, a click on A gives originalAsset null, so nothing is selected and the preview
        // source becomes null.
        val originalAsset = if (data != uiStateAudio.selectedAudioTrackAsset) data else null

        // If no asset resolves from the map, the list selection is cleared. Otherwise every custom
        // fragment is paused and releases its selection, so the list owns the selection.
        if (data == null) {
          tryUnselectListItem()
        } else {
          for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
              fragment.onPauseRequested()
              fragment.onReleaseSelectionRequested()
            }
          }
        }
        uiStateAudio.selectedAudioTrackAsset = originalAsset

        // The preview plays only when a new asset with an audio source was chosen.
        previewPlayer.audioSource = originalAsset?.audioSource?.let { PCMAudioData(it) }

        if (previewPlayer.audioSource != null) {
          previewPlayer.play()
        }
      }
    }
  }

  /**
   * The adapter selection is reset in a post, after the state has already been cleared.
   */
  private fun tryUnselectListItem() {
    if (isAudioTrackSelected()) {
      uiStateAudio.selectedAudioTrackAsset = null
      audioListView.post { audioListAdapter.setSelection(null) }
    }
  }

  private fun isAudioTrackSelected(): Boolean {
    return uiStateAudio.selectedAudioTrackAsset != null
  }

  private fun findAndHideAllCustomAudioFragments() {
    var transaction: FragmentTransaction? = null
    for (fragment in supportFragmentManager.fragments) {
      if (fragment is CustomAudioFragment) {
        if (transaction == null) {
          transaction = supportFragmentManager.beginTransaction()
        }
        transaction?.hide(fragment)
      }
    }
    transaction?.commitAllowingStateLoss()
  }

  /**
   * These handlers pass the editor's pause, resume and shutdown events on to the preview player.
   */
  @OnEvent("EditorShowState.PAUSE", doInitCall = false)
  fun onAppPause() {
    previewPlayer.onAppPause()
  }

  @OnEvent("EditorShowState.RESUME", doInitCall = false)
  fun onAppResume() {
    previewPlayer.onAppResume()
  }

  @OnEvent("EditorShowState.SHUTDOWN", doInitCall = false)
  fun onAppStop() {
    previewPlayer.onAppStop()
  }

  /**
   * Only category removals need handling, so the other list notifications are left empty.
   */
  override fun listItemAdded(data: List<*>, position: Int) {}

  override fun listItemChanged(data: List<*>, position: Int) {}

  override fun listItemsAdded(data: List<*>, start: Int, end: Int) {}

  override fun beforeListItemRemoved(data: List<*>, position: Int) {}

  override fun beforeListItemsRemoved(data: List<*>, start: Int, end: Int) {}

  override fun listInvalid(data: List<*>) {}

  /**
   * If the removed category was the selected one, the click is dispatched again at the same index,
   * so the entry that moved into that slot becomes selected. The 100 ms delay runs this after the
   * removal has been handled.
   */
  override fun listItemRemoved(data: List<*>, position: Int) {
    audioListView.postDelayed({
      if (uiStateAudio.selectedCategory == position) {
        categoryListAdapter.dispatchOnItemClick(position)
        categoryListAdapter.setSelection(position)
      }
    }, 100L)
  }

  override fun listItemsRemoved(data: List<*>, start: Int, end: Int) {
    audioListView.postDelayed({
      // The range excludes end: start 1 and end 3 match only selections 1 and 2.
      if (uiStateAudio.selectedCategory in start until end) {
        categoryListAdapter.dispatchOnItemClick(uiStateAudio.selectedCategory)
        categoryListAdapter.setSelection(uiStateAudio.selectedCategory)
      }
    }, 100L)
  }

  //endregion

  override fun getHistorySettings(): Array<out Class<out Settings<*>>> = emptyArray()

  /**
   * The panel can be cancelled; onBeforeDetach receives immediate and then keeps the overlay
   * unchanged.
   */
  override fun isCancelable() = true

  /**
   * Cleanup happens in onDetach instead.
   */
  override fun onDetached() {}

  companion object {
    private val LAYOUT = R.layout.imgly_panel_tool_audio_gallery

    /**
     * The id that addresses this tool.
     */
    const val TOOL_ID = "imgly_tool_audio_gallery"

    /**
     * The category id is appended to this prefix to build each custom fragment's tag.
     */
    private const val CUSTOM_AUDIO_FRAGMENT_TAG = "CUSTOM_AUDIO_FRAGMENT_TAG"
  }
}
