package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.net.Uri
import android.util.ArrayMap
import android.util.Xml
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.WidgetRepository
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.LauncherUtilsKt
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.logError
import app.launcher.IconListListener
import app.launcher.ItemChangeBatch
import app.launcher.ItemInfo
import app.launcher.LaunchItem
import app.launcher.SelectCustomIconScreen
import app.launcher.ShortcutCreateEvent
import app.launcher.PurchaseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException

class IconPackManager(private val launcher: LauncherCore) : PurchaseModel.PurchaseListener, IconListListener {
    private val context: Context = launcher.context
    private val iconPackController: IconLoader = launcher.iconManager

    init {
        launcher.shortcutManager.addListener(this)
        launcher.purchaseModel.addPurchaseListener(this, true)
    }

    private fun clearUnavailablePack(list: List<IconPackInfo>, pack: String?) {
        if (pack == null) return

        val info = list.find { it.packageName == pack }
        // Reverts to no icon pack when the saved pack is no longer installed, or is pro-only and
        // the user is not entitled. A null pack means none is set, so nothing is cleared.
        if (info == null || (info.isProOnly && !launcher.purchaseModel.getState().isEntitled)) {
            iconPackController.setIconPack(launcher, null)
        }
    }

    private fun containsPackLabel(pack: String, list: List<ItemInfo>): Boolean {
        return list.any {
            it is LaunchItem && it.packageKey.packageName == pack
        }
    }

    private fun queryIconPacks(): MutableList<IconPackInfo> {
        // Find the list of available icon packs from system APIs
        val out = HashSet<IconPackInfo>()

        // Search packages possibly containing an icon pack
        val allInfos = mutableListOf<ResolveInfo>()

        val packageManager = context.packageManager
        val actions = context.resources.getStringArray(R.array.icon_pack_launchers)
        for (action in actions) {
            val iconPacks = packageManager.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA)
            allInfos.addAll(iconPacks)
        }

        // Find a matching icon pack
        for (info in allInfos) {
            val packageName = info.activityInfo.packageName

            try {
                val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val label = packageManager.getApplicationLabel(app)
                // Packages with an empty label are left out so the picker never shows a blank row.
                if (label.isNotEmpty()) {
                    out.add(IconPackInfo(packageName, label.toString()))
                }
            } catch (ignored: PackageManager.NameNotFoundException) { }
        }

        val packs = out.toMutableList()
        // Sorting by label happens before the special entries are inserted at the front, so those
        // stay on top.
        packs.sortWith(LabelComparator)

        if (LauncherUtilsKt.isDotsSupported()) {
            // The "~dots~" entry is prepended after sorting and is marked pro-only, so
            // clearUnavailablePack drops it for users who are not entitled.
            packs.add(0, IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots), isProOnly = true))
        }

        return packs
    }

    override fun onPurchaseStatusChanged(d: PurchaseModel.PurchaseStatus) {
        clearUnavailablePack(queryIconPacks(), iconPackController.iconPackPackage)
    }

    override fun dispatchDiff(list: List<ItemInfo>, list1: List<ItemInfo>, list2: List<ItemInfo>) {
        val pack = iconPackController.iconPackPackage
        if (pack != null) {
            if (list1.isNotEmpty()) {
                containsPackLabel(pack, list1)
            }
            // The active pack is cleared only when its package shows up in the third list. The
            // result of the check on the second list is not used.
            if (list2.isNotEmpty() && containsPackLabel(pack, list2)) {
                iconPackController.setIconPack(launcher, null)
            }
        }
    }

    fun resetCustomIcon(ht: ItemInfo) {
        setCustomIcon(ht, null)
    }

    fun showIconPackPicker(ht: ItemInfo? = null) {
        val packs = queryIconPacks()

        // Show a dialog if no icon packs are available
        if (packs.isEmpty() && !LauncherUtilsKt.isDotsSupported()) {
            showGetMoreIconPacksDialog(launcher)
            return
        }

        // Figure out which icon pack is currently selected
        val iconPackPackage = iconPackController.iconPackPackage
        clearUnavailablePack(packs, iconPackPackage)

        // Offer a "none" option for the global choice, or for an app while a pack is active
        if (ht == null || (LauncherUtilsKt.isNoneAllowed() && ht is LaunchItem && iconPackPackage != null)) {
            val label = context.getString(if (ht == null) R.string.icon_pack_none else R.string.edit_icon_no_icon_pack)
            packs.add(0, IconPackInfo("~none~", label))
        }

        if (ht != null && ht.isSupported) {
            // Added last so "~reset~" ends up first, ahead of "~none~" and "~dots~".
            packs.add(0, IconPackInfo("~reset~", context.getString(R.string.edit_reset_icon)))
        }

        // With no pack active, "~none~" is marked as the current selection.
        val m = IconPackPage(packs, iconPackPackage ?: "~none~", ht)
        launcher.dialogManager.show(m)
    }

    override fun insertItem(i: Int, ht: ItemInfo) {
        throw UnsupportedOperationException()
    }

    fun scheduleIconLoad(ht: ItemInfo, e: AppInfo) {
        launcher.screenController.setScreen(SelectCustomIconScreen(launcher, e, ht), force = true)
    }

    override fun removeItem(i: Int, ht: ItemInfo) {
        throw UnsupportedOperationException()
    }

    fun setCustomIcon(ht: ItemInfo, mw: IconItem?) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                val l = ItemChangeBatch(launcher)
                val ie = launcher.dataBase.iconHistory
                val d = (mw as? DrawableIcon)
                // Only a DrawableIcon carries a resource name; for other sources this is null.
                val s: String? = d?.resource?.entryName
                // The history records which pack was global at the time of the change, with
                // "~none~" standing for no pack.
                val s1 = iconPackController.iconPackPackage ?: "~none~"
                when (ht) {
                    is LaunchItem -> {
                        // Find the activity info for the app
                        val b1 = launcher.dataBase.appDao
                        val n = AppEntityFactory(launcher)
                        val fxgbz = ht.componentKey
                        val info = launcher.launcherAppsCallback.findActivityInfo(fxgbz)
                        if (info != null) {
                            try {
                                val p = b1.getById(ht.record.id)
                                if (p != null) {
                                    n.loadCustomIcon(info, p, mw)
                                    b1.update(p)

                                    l.add(ItemChangeBatch.LaunchChange(ht, p), cut = false)
                                    if (mw != null) {
                                        // History is written only when a source was chosen; a
                                        // reset refreshes it further down instead.
                                        ie.update(
                                                ht.record,
                                                mw.name, s,
                                                p.icon, p.iconColor,
                                                s1
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                e.logError()
                            }
                        }
                    }
                    is ShortcutCreateEvent -> {
                        val m = launcher.dataBase.shortcutTable()
                        val fg = ht.helper
                        try {
                            val f7aq2agvgc = m.findId(ht.record.id)
                            if (f7aq2agvgc != null) {
                                // Icon pack sources resolve a drawable through the pack renderer,
                                // which succeeds only for a RequestIconLoader; otherwise the
                                // drawable comes straight from the source, and null means reset to
                                // the default.
                                val drawable = (if (mw is PackageIconSource) {
                                    (iconPackController.createIconPack(mw.name) as? RequestIconLoader)
                                            ?.loadIconForRequest(f7aq2agvgc)
                                } else if (mw is DrawableIcon) {
                                    mw.drawable
                                } else {
                                    null
                                })

                                val d1 = drawable?.let {
                                    launcher.iconManager.run { it.toBadgedIcon(fg.user!!) }
                                }

                                // A null icon here stores no custom icon for the shortcut.
                                WidgetRepository.packageIcon(f7aq2agvgc, d1)
                                m.update(f7aq2agvgc)
                                l.add(ItemChangeBatch.ShortcutChange(ht, f7aq2agvgc), cut = false)

                                // History needs both a source and a created icon, so a pack
                                // lacking a drawable for this shortcut is not recorded.
                                if (mw != null && d1 != null) {
                                    // Update the icon pack in history
                                    ie.update(ht.record, mw.name, s, d1.bytes, d1.iconKey, s1)
                                }
                            }
                        } catch (e: Exception) {
                            e.logError()
                        }
                    }
                    else -> throw SwitchCaseException(ht.toString())
                }

                if (mw == null) {
                    // If resetting, refresh default icon
                    ie.refresh(ht.record, s1)
                }

                DeviceState.logEvent(context = context)
                // The batch is returned to the caller and dispatched after the IO block finishes,
                // off the IO dispatcher.
                l
            }.dispatch()
        }
    }

    fun getIconPackLabel() =
            (launcher.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
                    ?: context.getString(R.string.icon_pack_none))

    override fun applyChanges(i: Int, list: List<ItemInfo>, list1: List<ItemInfo>) {
        throw UnsupportedOperationException()
    }

    fun showGetMoreIconPacksDialog(launcher: LauncherCore) {
        launcher.dialogManager.show(ConfigurableDialogItem(launcher, block = GetMoreIconPacksAction(launcher)))
    }

    override fun canRemoveItem(i: Int): Boolean {
        return false
    }

    class GetMoreIconPacksAction(private val launcher: LauncherCore) : (ConfigurableDialogItem.Builder) -> Unit {
        override fun invoke(mw: ConfigurableDialogItem.Builder) {
            mw.setTitle(R.string.dialog_title_get_more_icon_packs)

            mw.setMessage(R.string.dialog_no_icon_pack_text)
            mw.setPositiveButton(
                    R.string.dialog_no_icon_pack_positive,
                    handler = { jks, view ->
                        val query = launcher.context.getString(R.string.pref_icon_pack)
                        WebLinkOpener.openUrlFromView(
                                view.context,
                                "market://search?q=${Uri.encode(query)}&c=apps",
                                view
                        )
                    }
            )

            mw.setNeutral(R.string.button_cancel)
        }
    }

    private object LabelComparator : Comparator<IconPackInfo> {
        override fun compare(lhs: IconPackInfo, rhs: IconPackInfo): Int {
            // Plain String comparison is case-sensitive, so uppercase labels sort before lowercase
            // ones.
            return lhs.label.orEmpty()
                    .compareTo(rhs.label.orEmpty())
        }
    }

    companion object {
        private fun readIconAttribute(parser: XmlPullParser): String? {
            // The first present attribute wins, checked in the order img, img0, img1, img2, img3;
            // null when none is set.
            return parser.getAttributeValue(null, "img")
                    ?: parser.getAttributeValue(null, "img0")
                    ?: parser.getAttributeValue(null, "img1")
                    ?: parser.getAttributeValue(null, "img2")
                    ?: parser.getAttributeValue(null, "img3")
        }

        @Throws(IOException::class, XmlPullParserException::class)
        fun loadIconPack(context: Context, s: String): IconPack? {
            val resources = getPackageResources(context, s)

            return if (resources != null) {
                val parser = openAppFilter(context, resources, s, "appfilter")
                val map = ArrayMap<String, String>()
                var s1: String? = null
                var s2: String? = null
                var s3: String? = null
                // Default scale of 1 leaves icons unscaled unless the appfilter declares a "scale"
                // factor.
                var f = 1f

                // XmlPullParser event codes: 1 is END_DOCUMENT and 2 is START_TAG, so this loop
                // visits every start tag once and stops at end of input. A null parser skips the
                // loop and still yields an IconPack with an empty map and default scale.
                while (parser != null && parser.next() != 1) {
                    if (parser.eventType == 2) {
                        val name: String = parser.name ?: continue
                        try {
                            when (name) {
                                "iconback" -> s1 = readIconAttribute(parser)
                                "iconupon" -> s2 = readIconAttribute(parser)
                                "iconmask" -> s3 = readIconAttribute(parser)
                                "scale" -> f = parser.getAttributeValue(null, "factor").toFloat()
                                "item" -> {
                                    val attributeValue = parser.getAttributeValue(null, "component")
                                    val attributeValue2 = parser.getAttributeValue(null, "drawable")

                                    // Only items with both a component and a drawable are mapped.
                                    // A later duplicate component overwrites the earlier mapping.
                                    if (attributeValue2 != null && attributeValue != null) {
                                        map[attributeValue] = attributeValue2
                                    }
                                }
                            }
                        } catch (exception: Exception) {
                        }
                    }
                }
                (parser as? XmlResourceParser)?.close()

                IconPack(context, resources, s, map, s1, s2, s3, f)
            } else {
                null
            }
        }

        fun openAppFilter(context: Context, resources: Resources, s: String, s1: String): XmlPullParser? {
            return try {
                val identifier = resources.getIdentifier(s1, "xml", s)
                // getIdentifier returns 0 when the package has no compiled xml resource of that
                // name, so the file is then read from the package's assets as "<name>.xml"
                // instead.
                if (identifier != 0) {
                    context.packageManager.getXml(s, identifier, null)
                } else {
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    val open = resources.assets.open("$s1.xml").use { it.readBytes().inputStream() }
                    parser.setInput(open, Xml.Encoding.UTF_8.toString())
                    parser
                }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } catch (e: IOException) {
                e.logError()
                null
            } catch (e: XmlPullParserException) {
                e.logError()
                null
            }
        }

        fun getPackageResources(context: Context, s: String): Resources? {
            return try {
                // Any failure, including an uninstalled package, is reported as null rather than
                // thrown.
                context.packageManager.getResourcesForApplication(s)
            } catch (exception: Exception) {
                null
            }
        }
    }
}
