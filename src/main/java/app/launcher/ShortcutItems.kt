package app.launcher

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageUserKey

/**
 * An activity that makes a shortcut (ACTION_CREATE_SHORTCUT), listed for the user to pick; index
 * is its place in the system's list. Opening it starts the activity to configure the shortcut.
 */
sealed class ShortcutItems(
    core: AppComponent,
    val component: ComponentUserKey,
    label: CharSequence,
    index: Int,
) : ItemInfo(core, PackageUserKey(component.packageName, component.user), ItemInfoId(index, TYPE)) {

    init {
        val title = label.toString()
        // The list index serves as both id and rank, so the items keep the system's order. The
        // section uses the raw title, while the search label goes through LabelProcessor.
        bind(index, title, LabelProcessor(core).process(title), null, 0, AlphabetSection(title), index, 0)
    }

    /**
     * Gives the package and user key this item was built with.
     */
    fun packageUserKey(): PackageUserKey = helper

    override val isSupported: Boolean
        get() = true

    override fun open(controller: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        // The shortcut manager handles the pick.
        controller.uiShortcutManager.onItemClick(this)
    }

    /** A config activity of any profile, as LauncherApps lists it (API 26 on). */
    class ShortcutInfoItem(core: AppComponent, val shortcutInfo: LauncherActivityInfo, index: Int) :
        ShortcutItems(core, ComponentUserKey(shortcutInfo), shortcutInfo.label, index) {
        /**
         * Density 0 lets the system pick the icon's density.
         */
        override fun preparePreview(): Drawable = shortcutInfo.getIcon(0)
    }

    /** A config activity of the launcher's own profile, as the package manager lists it. */
    class ActivityInfoItem(core: AppComponent, val activityInfo: ActivityInfo, private val pm: PackageManager, index: Int) :
        ShortcutItems(
            core,
            ComponentUserKey(activityInfo.packageName, activityInfo.name, Process.myUserHandle()),
            activityInfo.loadLabel(pm),
            index,
        ) {
        override fun preparePreview(): Drawable = activityInfo.loadIcon(pm)
    }

    private companion object {
        /** Listed only, never stored, so the type is none of the stored ones (0, 1, 2). */
        const val TYPE = 3
    }
}
