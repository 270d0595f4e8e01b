/*
 * Collects icon resources under a title, in insertion order, with duplicates allowed.
 */
package dralalio.launcher.icon

class IconGroup(title: String) {

    val icons: ArrayList<IconResource> = arrayListOf()

    fun addIcon(icon: IconResource) {
        icons.add(icon)
    }

}
