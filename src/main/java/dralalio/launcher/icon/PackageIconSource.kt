/*
 * Icon item naming the package whose icon pack supplies the icon.
 */
package dralalio.launcher.icon

class PackageIconSource(private val packageName: String) : IconItem() {
    override val name: String
        get() = packageName
}
