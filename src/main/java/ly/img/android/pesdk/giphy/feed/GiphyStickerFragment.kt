/*
 * Shows a grid of GIF stickers loaded page by page. The grid switches between a trending feed and
 * a debounced search feed as the user types. onViewCreated reads grid and API options from
 * GiphySettings, builds the adapter, and only when an API key exists wires the search field, a
 * load-state observer for the empty and error views, and the retry button. The current query lives
 * in GiphySettings.searchText, not in the fragment, so it outlives the view. Every load launches a
 * Pager in lifecycleScope and feeds its pages to the adapter through submitData.
 */
package ly.img.android.pesdk.giphy.feed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.giphy.network.ApiService
import ly.img.android.pesdk.giphy.network.GiphyAPI
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

class GiphyStickerFragment : CustomStickersFragment() {
    /**
     * Assigned in onViewCreated before any load starts, because the paging collectors and the
     * load-state observer all read it.
     */
    lateinit var adapter: GiphyStickerFeedAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.imgly_fragment_giphy_stickers, container, false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val list: RecyclerView = view.findViewById(R.id.list)
        val errorView: LinearLayout = view.findViewById(R.id.errorView)
        val retry: Button = view.findViewById(R.id.retry)
        val emptyView: LinearLayout = view.findViewById(R.id.emptyView)
        val emptyText: TextView = view.findViewById(R.id.emptyText)

        val settings: GiphySettings?
        var giphyStateHandler: StateHandler? = null
        // When no state handler is found, the exception is swallowed and settings stay null. The
        // defaults then apply: an empty key, cell ratio 1f and 5 columns.
        try {
            giphyStateHandler = StateHandler.findInViewContext(activity)
        } catch (e: StateHandler.StateHandlerNotFoundException) {
            // ignore
        }
        settings = giphyStateHandler?.getSettingsModel(GiphySettings::class.java)

        val apiKey: String = settings?.apiKey ?: ""
        val rating: String? = settings?.rating
        val language: String? = settings?.language
        val gridCellRatio = settings?.gridCellRatio ?: 1f
        val gridColumnCount = settings?.gridColumnCount ?: 5

        adapter = GiphyStickerFeedAdapter(stickerSelectedListener, gridCellRatio)
        list.layoutManager = GridLayoutManager(context, gridColumnCount)
        list.adapter = adapter

        // With an empty key, no search listener or loader is wired, so the grid stays empty and
        // only the toast appears.
        if (apiKey.isEmpty()) {
            Toast.makeText(
                context,
                resources.getString(R.string.valid_giphy_key_error),
                Toast.LENGTH_LONG
            ).show()
        } else {
            val text: EditText = view.findViewById(R.id.search)
            // Held outside the watcher so each keystroke can cancel the search still waiting out
            // its delay.
            var searchJob: Job? = null
            text.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?, start: Int,
                    count: Int, after: Int
                ) = Unit

                override fun onTextChanged(
                    sequence: CharSequence?, start: Int,
                    before: Int, count: Int
                ) = Unit

                override fun afterTextChanged(editable: Editable?) {
                    // Text that is only whitespace counts as empty and falls back to trending.
                    if (editable.toString().trim().isEmpty()) {
                        // if search is empty just load the trending feed
                        getTrendingFeed(apiKey, rating, language)
                        searchText = ""
                        // Cancelling here stops a pending or running search from submitting pages
                        // over the trending feed.
                        searchJob?.cancel()
                    } else {
                        searchJob?.cancel()

                        // debounce the typed characters
                        val query = editable.toString()
                        searchText = query
                        // Debounce example: typing "cat" with gaps under 500 ms cancels the "c"
                        // and "ca" jobs during their delay. Only the "cat" job reaches the API.
                        // The query is sent untrimmed.
                        searchJob = lifecycleScope.launch {
                            delay(DEBOUNCE_DELAY_MS)
                            val flow =
                                Pager(PagingConfig(pageSize = ApiService.PAGINATION_LIMIT, enablePlaceholders = false)) {
                                    GiphyStickerSearchPagingSource(
                                        GiphyAPI.retrofitApiService,
                                        query,
                                        apiKey,
                                        rating,
                                        language
                                    )
                                }.flow
                            // collectLatest suspends for as long as the pager emits, so this job
                            // stays alive until the next keystroke cancels it.
                            flow.collectLatest { data ->
                                adapter.submitData(data)
                            }
                        }
                    }
                }
            })

            lifecycleScope.launch {
                // The empty view shows only when appending has finished at the end of pagination
                // with zero items, which means a completed load with no results. Only refresh
                // errors show the error view; append errors do not.
                adapter.loadStateFlow.collectLatest { loadStates ->
                    emptyView.visibility = if (loadStates.append is LoadState.NotLoading &&
                        loadStates.append.endOfPaginationReached && adapter.itemCount < 1
                    ) View.VISIBLE else View.GONE
                    emptyText.text = resources.getString(R.string.no_result, text.text.toString())

                    errorView.visibility = if (loadStates.refresh is LoadState.Error) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }

            // retry re-attempts the failed loads of whichever pager last submitted data.
            retry.setOnClickListener { adapter.retry() }

            // setText fires afterTextChanged, so this restores the saved query and starts the
            // first load. An empty saved query loads trending.
            text.setText(searchText)
        }
    }

    /**
     * Builds a fresh Pager over GiphyStickerPagingSource each time. The launched job is not
     * stored.
     */
    private fun getTrendingFeed(apiKey: String, rating: String?, language: String?) {
        lifecycleScope.launch {
            val flow = Pager(PagingConfig(pageSize = ApiService.PAGINATION_LIMIT, enablePlaceholders = false)) {
                GiphyStickerPagingSource(
                    GiphyAPI.retrofitApiService, apiKey, rating, language
                )
            }.flow
            flow.collectLatest { data ->
                adapter.submitData(data)
            }
        }
    }

    /**
     * Reads and writes GiphySettings through the activity's state handler. This requires the
     * activity to be an ImgLyActivity.
     */
    private var searchText: String
        get() = (activity as ImgLyActivity).stateHandler.get(GiphySettings::class).searchText
        set(value) {
            (activity as ImgLyActivity).stateHandler.get(GiphySettings::class).searchText = value
        }

    /**
     * Clearing the saved query makes the next opening start from the trending feed.
     */
    override fun onStickerPanelClosed() {
        searchText = ""
    }

    companion object {
        const val DEBOUNCE_DELAY_MS = 500L
    }
}
