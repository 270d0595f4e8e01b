/*
 * Immutable value key of a package name and a user serial. Its equals, hashCode and toString all
 * cover both fields, so it works as a map or set key.
 */
package dralalio.launcher.util

class PackageStamp(val packageName: String, val userSerial: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageStamp) return false

        if (packageName != other.packageName) return false
        if (userSerial != other.userSerial) return false

        return true
    }

    override fun hashCode(): Int {
        // Equal stamps share package name and userSerial, so they hash the same.
        return packageName.hashCode() * 31 + userSerial.hashCode()
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$userSerial)"
    }
}
