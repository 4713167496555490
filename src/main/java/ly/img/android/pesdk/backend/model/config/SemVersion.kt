/*
 * Holds a three-part numeric version that can be filled from a string, compared field by field and
 * printed as "major.minor.patch". parse builds a 0.0.0 version and then calls set, which reads the
 * digits through the shared regex.
 */
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

open class SemVersion(
        var major: Int = 0,
        var minor: Int = 0,
        var patch: Int = 0
) : Comparable<SemVersion> {

    @Throws(ParseException::class)
    fun set(version: String) {
        // find searches anywhere in the string, so "v2.3-beta" becomes 2.3.0; a string with no
        // digit throws.
        REGEX.find(version)?.apply {
            val major = groupValues[1]
            val minor = groupValues[2]
            val patch = groupValues[3]
            // Empty groups or Int overflow fall back to 0, so "4" gives 4.0.0.
            this@SemVersion.major = major.toIntOrNull() ?: 0
            this@SemVersion.minor = minor.toIntOrNull() ?: 0
            this@SemVersion.patch = patch.toIntOrNull() ?: 0
        } ?: throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
    }

    override operator fun compareTo(other: SemVersion): Int {
        // Major decides first, then minor, then patch, so 1.9.9 sorts before 2.0.0.
        if (major < other.major) return -1
        if (major > other.major) return 1
        if (minor < other.minor) return -1
        if (minor > other.minor) return 1
        if (patch < other.patch) return -1
        if (patch > other.patch) return 1
        return 0
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SemVersion

        if (major != other.major) return false
        if (minor != other.minor) return false
        if (patch != other.patch) return false

        return true
    }

    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    companion object {
        /**
         * Both dots are optional and the digit groups are greedy, so "123" all goes to major.
         */
        private val REGEX = Regex("([0-9]+)[.]?([0-9]*)[.]?([0-9]*)")

        @JvmStatic
        @Throws(ParseException::class)
        fun parse(version: String): SemVersion {
            return SemVersion().apply { set(version) }
        }
    }
}
