/*
 * Loads the trending sticker feed for the paging library, one page at a time. Each integer page
 * key becomes an offset of key times ApiService.PAGINATION_LIMIT, and a null key means offset 0.
 * Paging only moves forward, and any exception becomes LoadResult.Error instead of being thrown.
 */
package ly.img.android.pesdk.giphy.feed

import androidx.paging.PagingSource
import androidx.paging.PagingState

import ly.img.android.pesdk.giphy.data.Data
import ly.img.android.pesdk.giphy.network.ApiService
import ly.img.android.pesdk.giphy.network.GiphyEndpoints

class GiphyStickerPagingSource(
    private val giphyEndpoints: GiphyEndpoints,
    val key: String,
    val rating: String?,
    val language: String?
): PagingSource<Int, Data>() {

    companion object {
        private const val STARTING_KEY = 0
    }

    /**
     * With no refresh key, a refresh calls load with a null key and starts again from offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, Data>): Int? {
        return null
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Data> {
        val pageKey = params.key ?: STARTING_KEY
        val offset = params.key?.times(ApiService.PAGINATION_LIMIT) ?: 0
        return try {
            val response = giphyEndpoints.getTrendingStickerFeed(
                offset, params.loadSize, rating, language, key
            ).data
            val nextKey = if (response.isEmpty()) {
                null
            } else {
                // The key counts whole limits, so a loadSize of three limits moves key 0 to 3,
                // whose offset starts right after the items just loaded.
                pageKey + (params.loadSize / ApiService.PAGINATION_LIMIT)
            }
            LoadResult.Page(
                data = response,
                prevKey = null,
                nextKey = nextKey
            )
        } catch (exception: Exception ) {
            LoadResult.Error(exception)
        }
    }

}
