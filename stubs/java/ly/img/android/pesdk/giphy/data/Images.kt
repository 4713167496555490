// Stand-in for the GIPHY module's missing part (giphy.data): the renditions of a GIPHY sticker.
package ly.img.android.pesdk.giphy.data

import com.google.gson.annotations.SerializedName

data class Images(
  val original: ImageData?,
  @SerializedName("preview_gif") val previewGif: ImageData?,
)
