package dralalio.launcher.sesame

import android.graphics.drawable.Drawable
import android.os.Process
import app.launcher.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.PackageUserKey
import ninja.sesame.lib.bridge.v1.SesameShortcut

/**
 * A result of the Sesame integration (a shortcut or one of its actions). Such items are not stored,
 * so their record is typed apart from the stored kinds (0 app, 1 widget, 2 shortcut) and takes its
 * id from the Sesame ids, which keeps two results apart.
 */
abstract class SesameItem(host: AppComponent, private val shortcut: SesameShortcut, key: String, label: String, index: Int) :
    ItemInfo(host, PackageUserKey(shortcut.packageName, Process.myUserHandle()), ItemInfoId(key.hashCode(), SESAME_TYPE)) {

    init {
        // The key's hash is passed as the id, matching the id of the record built above.
        bind(key.hashCode(), label, label.lowercase(), null, 0, AlphabetSection(label), index, 0)
    }

    fun shortcut(): SesameShortcut = shortcut

    override val isSupported: Boolean
        get() = true

    /** Sesame hands no icon here: the icon of the app the shortcut belongs to, else the Sesame mark. */
    override fun preparePreview(): Drawable = try {
        // The fallback applies when the shortcut's app is not installed (NameNotFoundException).
        context.packageManager.getApplicationIcon(shortcut.packageName)
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        context.getDrawable(R.drawable.ic_outline_sesame_24dp)!!
    }

    companion object {
        /**
         * Keep this apart from the stored kinds 0, 1 and 2.
         */
        const val SESAME_TYPE = 3
    }
}
