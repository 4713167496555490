// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTrimOptions): the start and end of the trimmed video (nanoseconds).
package ly.img.android.serializer._3._0._0

data class PESDKFileTrimOptions(
  var startTime: Double? = null,
  var endTime: Double? = null,
) : PESDKFileOperation.Options
