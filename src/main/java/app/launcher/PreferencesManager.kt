package app.launcher

import android.content.Context
import dralalio.launcher.core.LauncherCore

object PreferencesManager {
    /**
     * A screen that edits one preference of an item (its custom icon, for one): it is shown over the
     * launcher's list, builds its rows off the main thread, and leaves for the home screen once the
     * choice is saved.
     */
    abstract class Screen(core: LauncherCore, key: ItemKey) : BaseSection(core, key, arrayOf()) {
        protected val core: LauncherCore
            get() = getLauncher()

        @get:JvmName("getScreenContext")
        protected val context: Context
            get() = getLauncher().context

        @get:JvmName("getScreenManager")
        protected val manager: ScreenController
            get() = getManager()

        /**
         * These are final so subclasses hook onShow and onHide, whose defaults still run the base
         * attach and detach.
         */
        final override fun onAttached() = onShow()

        /** The screen came up: its rows are built again. */
        open fun onShow() = super.onAttached()

        final override fun onDetached() = onHide()

        open fun onHide() = super.onDetached()

        /** Goes back to the home screen, also from a screen opened from this one (its search). */
        open fun saveSelection(): Boolean = manager.returnToHomeScreen()
    }
}
