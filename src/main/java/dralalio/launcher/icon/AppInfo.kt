package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import org.xmlpull.v1.XmlPullParser

/**
 * An installed package read as a source of icons (an icon pack or any app): its drawables are
 * looked up by name or id in the package's own resources.
 */
open class AppInfo(val context: Context, val resources: Resources, val packageName: String) {

    /** Null when the package has no drawable of that name. */
    fun loadDrawable(name: String): Drawable? {
        // getIdentifier returns 0 when the package has no such drawable.
        val id = resources.getIdentifier(name, "drawable", packageName)
        return if (id != 0) getDrawable(id) else null
    }

    fun getDrawable(resId: Int): Drawable? =
            try {
                // Loaded without a theme.
                resources.getDrawable(resId, null)
            } catch (e: Resources.NotFoundException) {
                null
            }

    /**
     * Reads the pack's icon list (xml "drawable": category tags open a group, item tags name a
     * drawable); items before the first category go into an untitled group.
     */
    fun loadIconGroups(): List<IconGroup> {
        val groups = ArrayList<IconGroup>()
        // A pack without the drawable list yields an empty list.
        val parser = IconPackManager.openAppFilter(context, resources, packageName, "drawable") ?: return groups
        var group: IconGroup? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter; text and end tags are skipped.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "category" -> group = IconGroup(parser.getAttributeValue(null, "title") ?: "").also { groups.add(it) }
                "item" -> {
                    // An item without a drawable attribute or with an unknown name is skipped.
                    val name = parser.getAttributeValue(null, "drawable") ?: continue
                    val id = resources.getIdentifier(name, "drawable", packageName)
                    if (id == 0) continue
                    // The untitled group is made at most once, and only when an item comes before
                    // any category.
                    val g = group ?: IconGroup("").also { group = it; groups.add(it) }
                    g.addIcon(IconResource(this, id))
                }
            }
        }
        (parser as? XmlResourceParser)?.close()
        return groups
    }
}
