package app.launcher

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageUserKey

/** An app (launcher activity) as listed on the home screen, backed by its App row. */
class LaunchItem(host: AppComponent, entity: IconCallback) : ItemInfo(
    host,
    PackageUserKey(entity.packageName, host.users.userOf(entity.user)),
    ItemInfoId(entity.id, 0),
) {
    /**
     * Replaced only through update.
     */
    var entity: IconCallback = entity
        private set

    init {
        // Runs after entity is assigned, so the first bind sees the constructor's row.
        update(entity)
    }

    val componentKey: ComponentUserKey
        get() = ComponentUserKey(entity.packageName, entity.className, helper.user)

    val packageKey: PackageUserKey
        get() = helper

    val flags: Long
        get() = entity.flags.toLong()

    val isSystemApp: Boolean
        get() = entity.flags and FLAG_SYSTEM != 0

    /** Hidden apps and apps of a profile in quiet mode are not offered. */
    override val isAvailable: Boolean
        get() = entity.flags and (FLAG_HIDDEN or FLAG_LOCKED) == 0

    override val isSupported: Boolean
        get() = true

    /** The app shows an icon the user chose, which can be reset to its own. */
    val isConfigurable: Boolean
        get() = entity.flags and FLAG_ICON_SET != 0

    /** Takes the row's new state; the icon is built again on the next load. */
    fun update(entity: IconCallback) {
        this.entity = entity
        // The alphabet section is built from sortName, not from the label.
        bind(entity.id, entity.label, entity.sortName, null, 0, AlphabetSection(entity.sortName), entity.rank, 0)
    }

    override fun preparePreview(): Drawable {
        val bytes = entity.icon
        // The stored icon bytes are used when they decode. Bytes that do not decode, an empty
        // array among them, give null, and the package's own icon is used instead.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return BitmapDrawable(context.resources, it) }
        return context.packageManager.getApplicationIcon(entity.packageName)
    }

    override fun open(controller: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        // Launches from a listed item are logged (and counted as usage).
        options?.let { launch(controller, it) }
        // The view's visible on-screen bounds go along with the launch, and they are null when
        // there is no view.
        controller.launcherAppsCallback.startMainActivity(componentKey, view?.let { v -> Rect().also { v.getGlobalVisibleRect(it) } }, bundle)
    }

    private companion object {
        // AppEntityFactory's flag bits
        const val FLAG_SYSTEM = 0x8
        const val FLAG_ICON_SET = 0x40
        /**
         * isAvailable tests FLAG_HIDDEN and FLAG_LOCKED together, so either one makes the app
         * unavailable.
         */
        const val FLAG_HIDDEN = 0x200
        const val FLAG_LOCKED = 0x400
    }
}
