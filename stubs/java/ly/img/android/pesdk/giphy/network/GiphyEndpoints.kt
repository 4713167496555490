// Stand-in for the GIPHY module's missing part (giphy.network.GiphyEndpoints): the GIPHY sticker calls,
// made by retrofit.
package ly.img.android.pesdk.giphy.network

import ly.img.android.pesdk.giphy.data.GiphyResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface GiphyEndpoints {
  @GET("v1/stickers/trending")
  suspend fun getTrendingStickerFeed(
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query("rating") rating: String?,
    @Query("lang") language: String?,
    @Query("api_key") key: String,
  ): GiphyResponse

  @GET("v1/stickers/search")
  suspend fun searchStickers(
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query("rating") rating: String?,
    @Query("lang") language: String?,
    @Query("api_key") key: String,
    @Query("q") query: String,
  ): GiphyResponse
}
