// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTransformOptions): the crop rectangle, its fixed size and the straightening.
package ly.img.android.serializer._3._0._0

data class PESDKFileTransformOptions(
  var start: PESDKFileVector = PESDKFileVector(0.0, 0.0),
  var end: PESDKFileVector = PESDKFileVector(1.0, 1.0),
  var dimensions: PESDKFileDimensions? = null,
  var rotation: Double = 0.0,
) : PESDKFileOperation.Options
