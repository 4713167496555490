// Stand-in for the GIPHY module's missing part (giphy.data): a page of a GIPHY sticker list.
package ly.img.android.pesdk.giphy.data

data class GiphyResponse(
  val data: List<Data>,
)
