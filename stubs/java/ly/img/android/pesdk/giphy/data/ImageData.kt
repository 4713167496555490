// Stand-in for the GIPHY module's missing part (giphy.data): one rendition of a GIPHY sticker.
package ly.img.android.pesdk.giphy.data

data class ImageData(
  val url: String?,
)
