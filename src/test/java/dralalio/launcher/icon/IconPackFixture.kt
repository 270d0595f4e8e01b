/*
 * Installs a fake icon pack into Robolectric's package manager and reads back what the launcher
 * draws. install registers the package and an activity for the themes intent. It then maps the
 * package to a Resources object that answers the two xml names with fixed ids and serves the
 * string XML behind them through StringParser, while every other name resolves against the
 * launcher's own resources. rowIcon and draw render an icon into a 96 px bitmap, so tests can
 * compare icons with sameAs. Tests call install before starting the home screen.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Xml
import android.view.View
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.Ui
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

/**
 * An icon-pack app installed on the device as such apps ship: an activity answering the ADW theme
 * action, res/xml/appfilter.xml (component -> drawable) and res/xml/drawable.xml (its icon list).
 * Its drawables are the launcher's own, looked up by name.
 */
object IconPackFixture {
    /**
     * Package name of the fake pack, which tests compare with the stored choice.
     */
    const val PACK = "test.iconpack"
    const val LABEL = "Test Icons"

    /**
     * The calculator entry maps to a drawable by name, the maps entry names none, and scale gives
     * the 0.8 that tests read back.
     */
    const val APPFILTER = """<resources>
        <scale factor="0.8"/>
        <item component="ComponentInfo{test.calculator/test.calculator.MainActivity}" drawable="ic_dots_icon_pack"/>
        <item component="ComponentInfo{test.maps/test.maps.MainActivity}"/>
    </resources>"""

    /**
     * A category and three items, whose drawable names are resolved through getIdentifier below.
     */
    const val DRAWABLES = """<resources>
        <category title="Tools"/>
        <item drawable="ic_outline_clock_24dp"/>
        <item drawable="ic_outline_delete_24dp"/>
        <item drawable="no_such_icon"/>
    </resources>"""

    /**
     * Fixed ids returned for the two xml names. getXml tells the two documents apart by them.
     */
    private const val APPFILTER_ID = 0x7f990001
    private const val DRAWABLES_ID = 0x7f990002

    fun install(context: Context) {
        // The label is set as nonLocalizedLabel, so loading it gives LABEL without a string
        // resource.
        val app = ApplicationInfo().apply { packageName = PACK; nonLocalizedLabel = LABEL; name = LABEL }
        val activity = ActivityInfo().apply {
            // exported and enabled let the activity be resolved and started from outside the pack.
            packageName = PACK; name = "$PACK.Main"; applicationInfo = app; exported = true; enabled = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = PACK; applicationInfo = app; activities = arrayOf(activity) })
        // A query for the org.adw.launcher.THEMES action now resolves to the pack's activity.
        pm.addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply { activityInfo = activity })
        val own = context.resources
        // Built on the launcher's own assets, metrics and configuration, so drawables looked up by
        // name come from the launcher. Robolectric hands this object out as the resources of PACK.
        ShadowPackageManager.resources[PACK] = object : Resources(own.assets, own.displayMetrics, own.configuration) {
            // Only the xml type with the names appfilter and drawable gets the fake ids. Any other
            // lookup, such as a drawable name from appfilter, goes to the launcher's package and
            // ignores defPackage.
            override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int = when {
                defType == "xml" && name == "appfilter" -> APPFILTER_ID
                defType == "xml" && name == "drawable" -> DRAWABLES_ID
                else -> own.getIdentifier(name, defType, context.packageName)
            }

            // Each call builds a fresh parser at the start of the text. Any id but APPFILTER_ID
            // yields the drawable list.
            override fun getXml(id: Int): XmlResourceParser = StringParser(if (id == APPFILTER_ID) APPFILTER else DRAWABLES)
        }
    }

    /** What the row showing [label] draws as its icon. */
    fun rowIcon(root: View, label: String): Bitmap {
        // !! fails when no view on screen shows the label.
        var row: View = Ui.find(root, label)!!
        // Walks up the parents until one contains item_icon. The cast throws on reaching a parent
        // that is no View, so the label must sit inside a row.
        while (row.findViewById<View>(R.id.item_icon) == null) row = row.parent as View
        return draw(row.findViewById<ImageView>(R.id.item_icon).drawable!!)
    }

    /**
     * A fixed 96 px square, so two icons drawn here can be compared pixel by pixel.
     */
    fun draw(icon: Drawable): Bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also {
        icon.setBounds(0, 0, 96, 96)
        icon.draw(Canvas(it))
    }

    /**
     * Turns a string into an XmlResourceParser. Pull-parser calls go to p and AttributeSet calls
     * to a set wrapped around the same p, so both follow one cursor.
     */
    private class StringParser(
        xml: String,
        private val p: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser().also { it.setInput(StringReader(xml)) },
    ) : XmlResourceParser, XmlPullParser by p, AttributeSet by Xml.asAttributeSet(p) {
        // These members are declared by both delegated interfaces, so Kotlin needs an explicit
        // override, and each answers from p.
        override fun getAttributeCount(): Int = p.attributeCount
        override fun getAttributeName(index: Int): String = p.getAttributeName(index)
        override fun getAttributeValue(index: Int): String = p.getAttributeValue(index)
        override fun getAttributeValue(namespace: String?, name: String?): String? = p.getAttributeValue(namespace, name)
        override fun getAttributeNamespace(index: Int): String = p.getAttributeNamespace(index)
        override fun getPositionDescription(): String = p.positionDescription
        // There is nothing to release for a string reader.
        override fun close() {}
    }
}
