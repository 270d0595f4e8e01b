/*
 * Records a resource id with its package and entry name; a failed lookup leaves entryName empty.
 */
package dralalio.launcher.icon

class IconResource(appInfo: AppInfo, val resId: Int) {

    val packageName: String = appInfo.packageName
    val entryName: String

    init {
        var name = ""
        try {
            name = appInfo.resources?.getResourceEntryName(resId) ?: ""
        } catch (ignored: Exception) {
        }
        entryName = name
    }

}
