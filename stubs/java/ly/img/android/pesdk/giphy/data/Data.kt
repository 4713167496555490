// Stand-in for the GIPHY module's missing part (giphy.data.Data): one sticker of a GIPHY answer, read
// by gson.
package ly.img.android.pesdk.giphy.data

data class Data(
  val id: String,
  val images: Images?,
)
