/*
 * A menu row in the launcher's item list. Each MenuAction chooses a title string and an icon
 * drawable while the item is being built, and a click sends either an event-bus action or a screen
 * change. The companion lookups run inside the super-constructor call, so they take their context
 * from core rather than from instance state. The action is kept in a field so onClick can pick its
 * branch.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.KeyEncoder

open class MenuItem2 : ListItemBase {

    /**
     * Assigned once in the constructor and read only by onClick to choose what a click does.
     */
    private val action: MenuAction

    /**
     * The title, icon and uniqueId all come from the action in the super-constructor arguments.
     * Companion functions are used because no instance member can be called before super returns.
     */
    constructor(
        core: LauncherCore,
        action: MenuAction
    ) : super(
        core,
        3,
        title = getTitle(
            context = core.context,
            action = action
        ),
        imageIcon = getIcon(
            context = core.context,
            action = action
        ),
        uniqueId = KeyEncoder.encodeSetting(action)
    ) {
        this.action = action
    }

    enum class MenuAction {
        SETTINGS,
        HIDDEN_APPS,
        STREAM,
        PRO_UPGRADE,
        SELECT_FAVORITES,
        MEDIA_PRO_REQUIRED,
        MEDIA_EDIT,
        SESAME_EDIT_ACTIONS
    }

    companion object {

        /**
         * Maps each action to a localized string. The when is an exhaustive expression over the
         * enum, so adding a MenuAction without a branch fails to compile.
         */
        private fun getTitle(
            context: Context,
            action: MenuAction
        ): CharSequence? {
            val r = context.resources

            return when (action) {
                MenuAction.SETTINGS -> r.getString(R.string.app_list_button_settings)
                MenuAction.HIDDEN_APPS -> r.getString(R.string.category_blacklist)
                MenuAction.SELECT_FAVORITES -> r.getString(R.string.pref_select_favorites)
                MenuAction.STREAM -> r.getString(R.string.title_stream)
                MenuAction.PRO_UPGRADE -> r.getString(R.string.purchase_pro_title)
                MenuAction.MEDIA_PRO_REQUIRED -> context.getString(R.string.purchase_pro_required)
                MenuAction.MEDIA_EDIT -> r.getString(R.string.app_options_edit)
                MenuAction.SESAME_EDIT_ACTIONS -> r.getString(R.string.app_options_edit_sesame_shortcuts)
            }
        }

        /**
         * Chooses a drawable resource for each action and loads it through AppCompatResources,
         * whose getDrawable can return null.
         */
        private fun getIcon(
            context: Context,
            action: MenuAction
        ): Drawable? {
            val icon = when (action) {
                MenuAction.SETTINGS -> R.drawable.ic_outline_settings_24dp
                MenuAction.HIDDEN_APPS -> R.drawable.ic_outline_eye_crossed_24dp
                MenuAction.STREAM -> R.drawable.ic_outline_layers_24px
                MenuAction.PRO_UPGRADE -> R.drawable.ic_outline_niagara
                MenuAction.SELECT_FAVORITES -> R.drawable.ic_add_white_24dp
                MenuAction.MEDIA_PRO_REQUIRED -> R.drawable.ic_outline_music_note_24px
                MenuAction.MEDIA_EDIT -> R.drawable.ic_outline_edit_24px
                MenuAction.SESAME_EDIT_ACTIONS -> R.drawable.ic_outline_sesame_24dp
            }

            return AppCompatResources.getDrawable(
                context,
                icon
            )
        }
    }

    /**
     * Only a PromptHolder is accepted: require throws IllegalArgumentException for any other
     * holder, and it smart-casts holder so textView can be reached.
     */
    override fun bindHolder(holder: ItemViewHolderFactory.ItemViewHolder) {
        require(holder is ItemViewHolderFactory.PromptHolder)
        super.bindHolder(holder)

        // Hidden after the base binding, so this GONE is applied on top of whatever
        // super.bindHolder set.
        holder.textView.visibility = View.GONE
    }


    /**
     * Runs the base click handling first, then acts on the stored action.
     */
    override fun onClick(
        holder: ItemViewHolderFactory.ItemViewHolder,
        view: View
    ) {
        super.onClick(holder, view)

        // SESAME_EDIT_ACTIONS has no branch of its own and falls into the empty else, so clicking
        // it does only the base-class work.
        when (action) {
            MenuAction.SETTINGS -> {
                val eventBus = selected().eventBus
                eventBus.runAction(HomeAction.LAUNCH_SETTINGS)
            }

            MenuAction.HIDDEN_APPS -> {
                selected().screenController.showHiddenApps()
                selected().analytics.logEvent("menu_open_hidden_apps")
            }

            MenuAction.STREAM -> {
                val eventBus = selected().eventBus
                eventBus.runAction(HomeAction.LAUNCH_STREAM)
            }


            // Both upgrade-related actions fire the same LAUNCH_PRO_UPGRADE event.
            MenuAction.PRO_UPGRADE, MenuAction.MEDIA_PRO_REQUIRED -> {
                val eventBus = selected().eventBus
                eventBus.runAction(
                    HomeAction.LAUNCH_PRO_UPGRADE
                )
            }

            MenuAction.SELECT_FAVORITES -> {
                val screenController = selected().screenController
                val addFavoritesAction = AddFavoritesAction(selected(), null)

                screenController.setScreen(
                    addFavoritesAction
                )
            }

            MenuAction.MEDIA_EDIT -> {
                selected().screenController.setScreen(
                    MediaEditAction(selected())
                )
            }

            else -> {}
        }
    }

    /**
     * The category comes from the scrollbar controller's menu category rather than from the
     * action.
     */
    override fun getScrollbarState(): ItemCategory? =
        selected().scrollbarController.menuCategory

}
