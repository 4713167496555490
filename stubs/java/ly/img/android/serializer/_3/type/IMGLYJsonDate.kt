// Stand-in for the editor SDK's missing part (serializer._3.type.IMGLYJsonDate): a point in time,
// serialized as ISO 8601 text in UTC.
package ly.img.android.serializer._3.type

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@WriteAsString
data class IMGLYJsonDate(val time: Long = System.currentTimeMillis()) {
  override fun toString(): String = format().format(Date(time))

  companion object {
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).also {
      it.timeZone = TimeZone.getTimeZone("UTC")
    }

    @JvmStatic
    fun parse(value: String) = IMGLYJsonDate(format().parse(value)!!.time)
  }
}
