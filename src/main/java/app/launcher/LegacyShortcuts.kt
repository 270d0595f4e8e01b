/*
 * Collects the static shortcuts of the launcher activities the package manager reports.
 * shortcutsAll asks for each ACTION_MAIN/CATEGORY_LAUNCHER activity with its meta-data, skips
 * those with no shortcuts XML, and passes that XML, the app's resources and its last update time
 * to parse. parse walks the XML events, building one Static per shortcut element and filling its
 * intent list and category set from the nested elements. A finished shortcut goes into the shared
 * result list only if it has at least one intent, and a failure in one app is reported without
 * stopping the others.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import dralalio.launcher.core.SaveSystemComponent
import org.xmlpull.v1.XmlPullParser

/**
 * App shortcuts before API 25, where LauncherApps has none: the static shortcuts each launcher
 * activity declares in its "android.app.shortcuts" XML, read from the app's resources.
 */
object LegacyShortcuts {
    private const val META_DATA = "android.app.shortcuts"
    /**
     * Attributes are looked up in the Android resource namespace, so an attribute written without
     * that namespace is not found.
     */
    private const val NS = "http://schemas.android.com/apk/res/android"

    fun shortcutsAll(component: SaveSystemComponent): List<ShortcutItem> {
        val pm = component.context.packageManager
        // Every shortcut carries the serial number of the current user.
        val serial = component.users.serialOf(component.users.currentUser)
        val result = ArrayList<ShortcutItem>()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (resolved in pm.queryIntentActivities(main, PackageManager.GET_META_DATA)) {
            val activity = resolved.activityInfo
            // A missing meta-data bundle or key gives 0, which is no valid resource id, so such
            // activities are skipped.
            val xml = activity.metaData?.getInt(META_DATA) ?: 0
            if (xml == 0) continue
            try {
                val res = pm.getResourcesForApplication(activity.applicationInfo)
                // The package's lastUpdateTime, not its first install time, is what each shortcut
                // reports as installTime.
                val installTime = pm.getPackageInfo(activity.packageName, 0).lastUpdateTime
                // use closes the parser even when parse throws, and the exception then reaches the
                // catch below.
                res.getXml(xml).use { parse(it, res, activity, serial, installTime, result) }
            } catch (e: Exception) {
                // A failure here, such as a package removed meanwhile, a missing resource or
                // malformed XML, drops only the rest of this activity's shortcuts; any it already
                // added to result stay there.
                ErrorReporter.report(e)
            }
        }
        return result
    }

    private fun parse(
        parser: XmlResourceParser, res: Resources, activity: ActivityInfo, serial: Long, installTime: Long,
        out: MutableList<ShortcutItem>,
    ) {
        // The shortcut element being read. It is null outside one, so intent and categories
        // elements outside a shortcut are ignored.
        var current: Static? = null
        // next() advances before the first check, so START_DOCUMENT is never handled; eventType
        // then reports the event just reached.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // A shortcut element starts a new Static, with enabled defaulting to true and icon
                // to 0 (none). rank is out.size, the count already accepted across all apps: after
                // two kept shortcuts the next one gets rank 2. A shortcut later dropped for having
                // no intent leaves its rank to the next one.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "shortcut" -> current = Static(
                        res = res,
                        packageName = activity.packageName,
                        installTime = installTime,
                        className = parser.getAttributeValue(NS, "shortcutId").orEmpty(),
                        serial = serial,
                        component = ComponentName(activity.packageName, activity.name),
                        title = text(res, parser, "shortcutShortLabel"),
                        rank = out.size,
                        description = text(res, parser, "shortcutLongLabel"),
                        summary = text(res, parser, "shortcutDisabledMessage"),
                        enabled = parser.getAttributeBooleanValue(NS, "enabled", true),
                        iconRes = parser.getAttributeResourceValue(NS, "icon", 0),
                    )
                    "intent" -> current?.intentList?.add(
                        Intent(parser.getAttributeValue(NS, "action") ?: Intent.ACTION_VIEW).apply {
                            // A data attribute sets the intent's URI. The action, read just above,
                            // falls back to ACTION_VIEW when absent.
                            parser.getAttributeValue(NS, "data")?.let { data = Uri.parse(it) }
                            val pkg = parser.getAttributeValue(NS, "targetPackage")
                            val cls = parser.getAttributeValue(NS, "targetClass")
                            // An explicit component is set only when both package and class are
                            // given; either one alone is ignored.
                            if (pkg != null && cls != null) component = ComponentName(pkg, cls)
                        }
                    )
                    "categories" -> parser.getAttributeValue(NS, "name")?.let { current?.categorySet?.add(it) }
                }
                // At the end of a shortcut element, the shortcut is kept only if at least one
                // intent element was read. current is then cleared so later elements attach to
                // nothing.
                XmlPullParser.END_TAG -> if (parser.name == "shortcut") {
                    current?.takeIf { it.intentList.isNotEmpty() }?.let { out.add(it) }
                    current = null
                }
            }
        }
    }

    private fun text(res: Resources, parser: XmlResourceParser, attr: String): CharSequence {
        val id = parser.getAttributeResourceValue(NS, attr, 0)
        // A label given as a resource reference is resolved through the app's resources. Otherwise
        // the literal attribute text is used, or empty text when the attribute is absent.
        return if (id != 0) res.getText(id) else parser.getAttributeValue(NS, attr).orEmpty()
    }

    /** One static shortcut; className is its id, as for the shortcuts LauncherApps reports. */
    private class Static(
        private val res: Resources,
        override val packageName: String,
        override val installTime: Long,
        override val className: String,
        override val serial: Long,
        override val component: ComponentName,
        override val title: CharSequence,
        override val rank: Int,
        override val description: CharSequence,
        override val summary: CharSequence,
        private val enabled: Boolean,
        private val iconRes: Int,
    ) : ShortcutItem {
        /**
         * Filled by parse while the shortcut element is open, and read through intents and
         * categories.
         */
        val intentList = ArrayList<Intent>()
        val categorySet = HashSet<String>()

        override val isVisible: Boolean get() = true
        override val categories: Set<String> get() = categorySet
        /**
         * A shortcut disabled in its XML shows as locked.
         */
        override val isLocked: Boolean get() = !enabled
        /**
         * toTypedArray builds a new array on each read, so callers cannot change the list through
         * it.
         */
        override val intents: Array<Intent> get() = intentList.toTypedArray()
        /** Static shortcuts are offered, never pinned by the system. */
        override val isSystemApp: Boolean get() = false

        override fun isPinned(): Boolean = false

        /**
         * size is passed to getDrawableForDensity as the density. A missing icon or a null result
         * gives a transparent ColorDrawable instead.
         */
        override fun getIcon(size: Int): Drawable =
            if (iconRes != 0) res.getDrawableForDensity(iconRes, size, null) ?: ColorDrawable(0) else ColorDrawable(0)

        override fun isEnabled(): Boolean = enabled
    }
}
