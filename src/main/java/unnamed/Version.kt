/*
 * Three-part version whose major, minor and patch each lie in 0..255, packed into one Int as major
 * << 16, minor << 8 and patch. Equality, hashing and ordering all use the packed value.
 */
package unnamed

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    val packed = pack(major, minor, patch)

    override fun compareTo(other: Version): Int {
        // Packed values lie in 0..16777215, so the subtraction cannot overflow; e.g. 1.2.3
        // compared with 1.2.0 gives 3.
        return this.packed - other.packed
    }

    fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean {
        val thisMajor = this.major
        if (thisMajor > major) return true
        if (thisMajor < major) return false
        val thisMinor = this.minor
        if (thisMinor > minor) return true
        if (thisMinor < minor) return false
        val thisPatch = this.patch
        if (thisPatch >= patch) return true
        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val that = other as? Version ?: return false
        return this.packed == that.packed
    }

    fun pack(major: Int, minor: Int, patch: Int): Int {
        // Out-of-range parts throw IllegalArgumentException while the object is being constructed,
        // because packed is computed in its initializer.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun hashCode(): Int {
        return packed
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        val INITIAL: Version = initialVersion()
    }
}
