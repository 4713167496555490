// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileOrientationOptions): quarter turns (degrees) and the flip.
package ly.img.android.serializer._3._0._0

data class PESDKFileOrientationOptions(
  var rotation: Int = 0,
  var flipHorizontally: Boolean = false,
  var flipVertically: Boolean = false,
) : PESDKFileOperation.Options {
  companion object {
    /** No rotation and no flip. */
    @JvmStatic
    fun getDefaultInstance() = PESDKFileOrientationOptions()
  }
}
