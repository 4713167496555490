// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAssetLibrary): the assets that the file brings with it.
package ly.img.android.serializer._3._0._0

data class PESDKFileAssetLibrary(
  var assets: PESDKFileAssets? = null,
)
