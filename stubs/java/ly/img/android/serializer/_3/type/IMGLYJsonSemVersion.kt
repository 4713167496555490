// Stand-in for the editor SDK's missing part (serializer._3.type.IMGLYJsonSemVersion): a version
// "major.minor.patch", serialized as that text.
package ly.img.android.serializer._3.type

@WriteAsString
data class IMGLYJsonSemVersion(val major: Int = 0, val minor: Int = 0, val patch: Int = 0) {
  override fun toString() = "$major.$minor.$patch"

  companion object {
    /** Reads "3.10.0"; missing parts are 0. */
    @JvmStatic
    fun parse(value: String): IMGLYJsonSemVersion {
      val parts = value.split('.').map { it.trim().toIntOrNull() ?: 0 }
      return IMGLYJsonSemVersion(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
  }
}
