/*
 * A single icon item whose name is a fixed marker key.
 */
package dralalio.launcher.icon

object NoIcon: IconItem() {
    private const val noneKey: String = "~none~"

    override val name: String
        get() = noneKey

}
