/*
 * Finds installed icon packs, lets the user pick one globally or for a single item, applies custom
 * icons to app and shortcut items, and reads an icon pack's appfilter XML. Pack discovery queries
 * the activities behind each action in a string array resource, sorts them by label and may put a
 * pro-only pseudo-pack first. The picker then adds "none" and "reset" choices and shows an
 * IconPackPage. Setting an icon runs on the IO dispatcher, updates the stored app entity or
 * shortcut, records icon history and dispatches an ItemChangeBatch. The instance registers itself
 * with the shortcut manager and the purchase model when built, so those callbacks can clear a
 * global pack that is no longer usable.
 */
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

/**
 * Of the list-listener callbacks only dispatchDiff and canRemoveItem do anything; the insert,
 * remove and apply callbacks throw.
 */
class IconPackManager(private val launcher: LauncherCore) : PurchaseModel.PurchaseListener, IconListListener {
    private val context: Context = launcher.context
    private val iconPackController: IconLoader = launcher.iconManager

    init {
        launcher.shortcutManager.addListener(this)
        launcher.purchaseModel.addPurchaseListener(this, true)
    }

    /**
     * Resets the global pack to null when the chosen package is missing from list, or is pro-only
     * and the purchase state is not entitled. For example, the "~dots~" entry is pro-only, so an
     * unentitled user loses it here.
     */
    private fun clearUnavailablePack(list: List<IconPackInfo>, pack: String?) {
        if (pack == null) return

        val info = list.find { it.packageName == pack }
        if (info == null || (info.isProOnly && !launcher.purchaseModel.getState().isEntitled)) {
            iconPackController.setIconPack(launcher, null)
        }
    }

    /**
     * Only LaunchItem entries are compared; any other item type never matches.
     */
    private fun containsPackLabel(pack: String, list: List<ItemInfo>): Boolean {
        return list.any {
            it is LaunchItem && it.packageKey.packageName == pack
        }
    }

    /**
     * Each action in the array can return the same package more than once; the HashSet drops
     * entries that compare equal before sorting.
     */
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
            // The pack is identified by the package of the matching activity, not by the activity
            // itself.
            val packageName = info.activityInfo.packageName

            try {
                // A package that can no longer be looked up throws NameNotFoundException and is
                // skipped rather than listed.
                val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val label = packageManager.getApplicationLabel(app)
                // Packs with an empty label are left out of the list.
                if (label.isNotEmpty()) {
                    out.add(IconPackInfo(packageName, label.toString()))
                }
            } catch (ignored: PackageManager.NameNotFoundException) { }
        }

        val packs = out.toMutableList()
        packs.sortWith(LabelComparator)

        // Added after sorting so it stays first, and marked pro-only so clearUnavailablePack
        // removes it for unentitled users.
        if (LauncherUtilsKt.isDotsSupported()) {
            packs.add(0, IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots), isProOnly = true))
        }

        return packs
    }

    /**
     * The pack list is queried again on every purchase change, so a newly unentitled pro-only pack
     * is cleared at once.
     */
    override fun onPurchaseStatusChanged(d: PurchaseModel.PurchaseStatus) {
        clearUnavailablePack(queryIconPacks(), iconPackController.iconPackPackage)
    }

    /**
     * Only the third list can clear the pack: if it holds a LaunchItem from the active pack's
     * package, the global pack is set to null.
     */
    override fun dispatchDiff(list: List<ItemInfo>, list1: List<ItemInfo>, list2: List<ItemInfo>) {
        val pack = iconPackController.iconPackPackage
        if (pack != null) {
            if (list1.isNotEmpty()) {
                containsPackLabel(pack, list1)
            }
            if (list2.isNotEmpty() && containsPackLabel(pack, list2)) {
                iconPackController.setIconPack(launcher, null)
            }
        }
    }

    fun resetCustomIcon(item: ItemInfo) {
        setCustomIcon(item, null)
    }

    /**
     * A null item means the global pack is being chosen; a non-null item means a choice for that
     * one item.
     */
    fun showIconPackPicker(item: ItemInfo? = null) {
        val packs = queryIconPacks()

        // Show a dialog if no icon packs are available
        if (packs.isEmpty() && !LauncherUtilsKt.isDotsSupported()) {
            // Returns without showing the picker, since there is nothing to choose.
            showGetMoreIconPacksDialog(launcher)
            return
        }

        // Figure out which icon pack is currently selected
        val iconPackPackage = iconPackController.iconPackPackage
        clearUnavailablePack(packs, iconPackPackage)

        // Offer a "none" option for the global choice, or for an app while a pack is active
        if (item == null || (LauncherUtilsKt.isNoneAllowed() && item is LaunchItem && iconPackPackage != null)) {
            val label = context.getString(if (item == null) R.string.icon_pack_none else R.string.edit_icon_no_icon_pack)
            packs.add(0, IconPackInfo("~none~", label))
        }

        if (item != null && item.isSupported) {
            packs.add(0, IconPackInfo("~reset~", context.getString(R.string.edit_reset_icon)))
        }

        // "~none~" marks the current selection when no global pack is set.
        val page = IconPackPage(packs, iconPackPackage ?: "~none~", item)
        launcher.dialogManager.show(page)
    }

    /**
     * Lists here are only read, so direct edits are refused.
     */
    override fun insertItem(i: Int, item: ItemInfo) {
        throw UnsupportedOperationException()
    }

    fun scheduleIconLoad(item: ItemInfo, iconPack: AppInfo) {
        // force = true makes the icon selection screen replace whatever screen is showing.
        launcher.screenController.setScreen(SelectCustomIconScreen(launcher, iconPack, item), force = true)
    }

    override fun removeItem(i: Int, item: ItemInfo) {
        throw UnsupportedOperationException()
    }

    /**
     * A null iconItem resets the item to its default icon. The database work runs on
     * Dispatchers.IO, and the batch it returns is dispatched once the coroutine leaves that
     * context.
     */
    fun setCustomIcon(item: ItemInfo, iconItem: IconItem?) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                val batch = ItemChangeBatch(launcher)
                val iconHistory = launcher.dataBase.iconHistory
                val drawableIcon = (iconItem as? DrawableIcon)
                // Only a DrawableIcon carries a resource name; for other sources this is null.
                val resourceName: String? = drawableIcon?.resource?.entryName
                // The global pack at the time of the change is stored with the history entry, as
                // "~none~" when no pack is set.
                val globalPack = iconPackController.iconPackPackage ?: "~none~"
                when (item) {
                    is LaunchItem -> {
                        // Find the activity info for the app
                        val appDao = launcher.dataBase.appDao
                        val factory = AppEntityFactory(launcher)
                        val componentKey = item.componentKey
                        // If the activity cannot be resolved, nothing is saved for the app, but
                        // the reset refresh and the dispatch below still run.
                        val info = launcher.launcherAppsCallback.findActivityInfo(componentKey)
                        if (info != null) {
                            try {
                                val entity = appDao.getById(item.record.id)
                                if (entity != null) {
                                    // The factory writes the new icon into the entity, which is
                                    // then saved to the database.
                                    factory.loadCustomIcon(info, entity, iconItem)
                                    appDao.update(entity)

                                    batch.add(ItemChangeBatch.LaunchChange(item, entity), cut = false)
                                    // History is written only for a real icon; resets are handled
                                    // by the refresh after the when block.
                                    if (iconItem != null) {
                                        iconHistory.update(
                                                item.record,
                                                iconItem.name, resourceName,
                                                entity.icon, entity.iconColor,
                                                globalPack
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                // Errors are logged so the rest of the coroutine, including the
                                // dispatch, still runs.
                                e.logError()
                            }
                        }
                    }
                    is ShortcutCreateEvent -> {
                        val shortcutTable = launcher.dataBase.shortcutTable()
                        val packageKey = item.helper
                        try {
                            val shortcut = shortcutTable.findId(item.record.id)
                            if (shortcut != null) {
                                // Icon pack sources resolve a drawable through the pack renderer,
                                // which succeeds only for a RequestIconLoader; otherwise the
                                // drawable comes straight from the source, and null means reset to
                                // the default.
                                val drawable = (if (iconItem is PackageIconSource) {
                                    (iconPackController.createIconPack(iconItem.name) as? RequestIconLoader)
                                            ?.loadIconForRequest(shortcut)
                                } else if (iconItem is DrawableIcon) {
                                    iconItem.drawable
                                } else {
                                    null
                                })

                                val badgedIcon = drawable?.let {
                                    // Badging needs the shortcut's user; if it is null, the !!
                                    // throws and the catch below logs it.
                                    launcher.iconManager.run { it.toBadgedIcon(packageKey.user!!) }
                                }

                                // A null badgedIcon is passed on as well, which is how a shortcut
                                // gets its default icon back.
                                WidgetRepository.packageIcon(shortcut, badgedIcon)
                                shortcutTable.update(shortcut)
                                batch.add(ItemChangeBatch.ShortcutChange(item, shortcut), cut = false)

                                // History needs a resolved icon, so a pack that yields no drawable
                                // for this shortcut leaves history unchanged.
                                if (iconItem != null && badgedIcon != null) {
                                    // Update the icon pack in history
                                    iconHistory.update(item.record, iconItem.name, resourceName, badgedIcon.bytes, badgedIcon.iconKey, globalPack)
                                }
                            }
                        } catch (e: Exception) {
                            e.logError()
                        }
                    }
                    else -> throw SwitchCaseException(item.toString())
                }

                if (iconItem == null) {
                    // If resetting, refresh default icon
                    iconHistory.refresh(item.record, globalPack)
                }

                // The event is logged for both set and reset.
                DeviceState.logEvent(context = context)
                // The batch is the result of withContext, so dispatch() is called back on the
                // launching context.
                batch
            }.dispatch()
        }
    }

    /**
     * Uses the stored label of the chosen pack, or the "none" text when no label is stored.
     */
    fun getIconPackLabel() =
            (launcher.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
                    ?: context.getString(R.string.icon_pack_none))

    override fun applyChanges(i: Int, list: List<ItemInfo>, list1: List<ItemInfo>) {
        throw UnsupportedOperationException()
    }

    fun showGetMoreIconPacksDialog(launcher: LauncherCore) {
        // The dialog content is built by GetMoreIconPacksAction.
        launcher.dialogManager.show(ConfigurableDialogItem(launcher, block = GetMoreIconPacksAction(launcher)))
    }

    /**
     * Items in this list can never be removed.
     */
    override fun canRemoveItem(i: Int): Boolean {
        return false
    }

    /**
     * Builds the dialog shown when no icon packs are installed. The positive button opens a market
     * search for the text of pref_icon_pack, URI-encoded; the neutral button cancels.
     */
    class GetMoreIconPacksAction(private val launcher: LauncherCore) : (ConfigurableDialogItem.Builder) -> Unit {
        override fun invoke(builder: ConfigurableDialogItem.Builder) {
            builder.setTitle(R.string.dialog_title_get_more_icon_packs)

            builder.setMessage(R.string.dialog_no_icon_pack_text)
            builder.setPositiveButton(
                    R.string.dialog_no_icon_pack_positive,
                    handler = { dialog, view ->
                        val query = launcher.context.getString(R.string.pref_icon_pack)
                        WebLinkOpener.openUrlFromView(
                                view.context,
                                "market://search?q=${Uri.encode(query)}&c=apps",
                                view
                        )
                    }
            )

            builder.setNeutral(R.string.button_cancel)
        }
    }

    /**
     * Uses String.compareTo, so the order is case-sensitive: "Zeta" sorts before "alpha" because
     * uppercase letters have lower code points. A null label sorts as an empty string, ahead of
     * every other label.
     */
    private object LabelComparator : Comparator<IconPackInfo> {
        override fun compare(lhs: IconPackInfo, rhs: IconPackInfo): Int {
            return lhs.label.orEmpty()
                    .compareTo(rhs.label.orEmpty())
        }
    }

    companion object {
        /**
         * Returns the first attribute present, checked in the order img, img0, img1, img2, img3,
         * or null if none is set.
         */
        private fun readIconAttribute(parser: XmlPullParser): String? {
            return parser.getAttributeValue(null, "img")
                    ?: parser.getAttributeValue(null, "img0")
                    ?: parser.getAttributeValue(null, "img1")
                    ?: parser.getAttributeValue(null, "img2")
                    ?: parser.getAttributeValue(null, "img3")
        }

        /**
         * Returns null only when the package's resources cannot be loaded. If the appfilter cannot
         * be opened, the parser is null, the loop is skipped, and a pack with an empty map and a
         * scale of 1 is returned.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun loadIconPack(context: Context, packageName: String): IconPack? {
            val resources = getPackageResources(context, packageName)

            return if (resources != null) {
                val parser = openAppFilter(context, resources, packageName, "appfilter")
                val map = ArrayMap<String, String>()
                var backName: String? = null
                var frontName: String? = null
                var maskName: String? = null
                var scale = 1f

                // Later tags overwrite earlier ones, so the last iconback, iconupon, iconmask or
                // scale in the file wins.
                while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG) {
                        // Start tags without a name are skipped.
                        val name: String = parser.name ?: continue
                        // A missing or non-numeric scale factor throws inside this try and is
                        // ignored, so scale keeps its earlier value.
                        try {
                            when (name) {
                                "iconback" -> backName = readIconAttribute(parser)
                                "iconupon" -> frontName = readIconAttribute(parser)
                                "iconmask" -> maskName = readIconAttribute(parser)
                                "scale" -> scale = parser.getAttributeValue(null, "factor").toFloat()
                                "item" -> {
                                    val component = parser.getAttributeValue(null, "component")
                                    val drawable = parser.getAttributeValue(null, "drawable")

                                    // Items need both a component and a drawable; a repeated
                                    // component keeps the last drawable read.
                                    if (drawable != null && component != null) {
                                        map[component] = drawable
                                    }
                                }
                            }
                        } catch (exception: Exception) {
                        }
                    }
                }
                (parser as? XmlResourceParser)?.close()

                // The parser is closed only when it is an XmlResourceParser; a parser opened from
                // an asset reads from a stream that is held in memory.
                IconPack(context, resources, packageName, map, backName, frontName, maskName, scale)
            } else {
                null
            }
        }

        /**
         * Prefers a compiled XML resource named fileName in the package, and falls back to an
         * asset file called fileName plus ".xml".
         */
        fun openAppFilter(context: Context, resources: Resources, packageName: String, fileName: String): XmlPullParser? {
            return try {
                val identifier = resources.getIdentifier(fileName, "xml", packageName)
                if (identifier != 0) {
                    context.packageManager.getXml(packageName, identifier, null)
                } else {
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    // The asset is read fully into memory, and use closes the asset stream, so the
                    // parser reads from a byte array stream.
                    val open = resources.assets.open("$fileName.xml").use { it.readBytes().inputStream() }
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

        /**
         * Any failure to load the resources, not just a missing package, returns null.
         */
        fun getPackageResources(context: Context, packageName: String): Resources? {
            return try {
                context.packageManager.getResourcesForApplication(packageName)
            } catch (exception: Exception) {
                null
            }
        }
    }
}
