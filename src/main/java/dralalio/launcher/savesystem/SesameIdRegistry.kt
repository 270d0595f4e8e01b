package dralalio.launcher.savesystem

import dralalio.launcher.util.ComponentUserKey

/**
 * Gives each app its category bits: 1 when it is one of the given keys, 2 when it is a system app.
 */
class SesameIdRegistry(filters: List<ComponentUserKey>) {
    private val keys = filters.toHashSet()

    /**
     * The bits combine: a listed system app gives 3, neither gives 0. versionCode does not affect
     * the result.
     */
    fun sesameId(key: ComponentUserKey, versionCode: Long, isSystem: Boolean): Int =
        (if (key in keys) 1 else 0) or (if (isSystem) 2 else 0)
}
