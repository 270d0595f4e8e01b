/*
 * Lets the user pick the apps to add to favorites, then checks how many items reached updateItems
 * before saving them. Zero items or more than 8 items open a warning dialog whose neutral button
 * saves anyway; 1 to 8 items are saved at once. Saving replaces the whole favorites list with
 * selectedItems. It then either completes the calling dialog's setup or returns to the home
 * screen. Whether a MenuItemsDialog was passed in decides three things: whether favoritesState is
 * created, whether selection is enabled, and whether the initial sort is skipped.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem

/** Screen for picking the apps to add to favorites. */
class AddFavoritesAction(
    core: LauncherCore,
    private val selection: MenuItemsDialog?,
) :
    SelectItemInfoScreen(
        core,
        ItemKey.ADD_TO_FAVORITES,
        core.feed.favorites.getItems(),
        true) {
    // Only loaded when the screen was opened from a dialog.
    override val favoritesState: FavoritesState?

    // Whether the screen was opened from a dialog.
    private val selectionEnabled: Boolean = selection != null

    init {
        // favoritesState stays null when no dialog was passed in, so readers of it must handle
        // null.
        favoritesState = if (selectionEnabled) FavoritesState.create(core.context) else null
    }

    override fun createFooter(): AbstractLauncherItem {
        return FavoritesFooter(appComponent, FavoritesFooter.Kind.ADD_FAVORITES)
    }

    override fun consumeInitialSort(): Boolean {
        // When opened from a dialog, this returns false without consulting the superclass.
        if (selection != null) {
            return false
        }
        return super.consumeInitialSort()
    }

    override fun getSelectionSummary(): CharSequence? {
        val selected = selectedItems.size
        // For example, 0 selected shows the nothing-selected string, while 3 selected picks the
        // plural for quantity 3 and formats 3 into it.
        return if (selected == 0) appComponent.context.getString(R.string.add_favorites_toolbar_nothing_selected)
        else appComponent.context.resources.getQuantityString(
            R.plurals.add_favorites_toolbar, selected, selected
        )
    }

    override fun isSelectionEnabled(): Boolean {
        return selectionEnabled
    }

    /**
     * The count comes from the list passed in, but addToFavorites saves selectedItems, not this
     * list.
     */
    override fun updateItems(items: List<ItemInfo>) {
        val count = items.size
        if (count == 0) {
            showNoFavoritesDialog(appComponent)
        } else if (count > 8) {
            showTooManyFavoritesDialog(appComponent)
        } else {
            addToFavorites()
        }
    }

    /** Saves the selected items, then hands over to the calling dialog or marks the step as shown. */
    private fun addToFavorites() {
        dismissSelection()
        // The favorites are replaced rather than appended to, so any favorite not selected here is
        // dropped.
        appComponent.feed.favorites.replaceItems(selectedItems)
        if (selection != null) {
            // The selection value is known to be non-null here, so the calling dialog finishes its
            // own setup instead of going home.
            selection.completeSetup()
        } else {
            appComponent.screenController.returnToHomeScreen()
        }
    }

    // Nothing was selected; the negative button goes on anyway.
    private fun showNoFavoritesDialog(component: AppComponent) {
        component.dialogManager.show(
            ConfigurableDialogItem(
                component) {
                val builder = this
                builder.setTitle(R.string.dialog_no_favorites_title)
                builder.setMessage(R.string.add_to_favorites_explanation)
                // The positive button gets no handler here, so only the neutral button leads to
                // saving.
                builder.setPositiveButton(R.string.dialog_no_favorites_positive)
                // The neutral button still saves, which with nothing selected writes an empty
                // favorites list.
                builder.setNeutral(R.string.dialog_no_favorites_negative) { _, _ ->
                    addToFavorites()
                }
            })
    }

    // More than 8 items were selected; the negative button adds them anyway.
    private fun showTooManyFavoritesDialog(component: AppComponent) {
        component.dialogManager.show(
            ConfigurableDialogItem(
                component) {
                val builder = this
                builder.setTitle(R.string.dialog_too_many_favorites_title)
                // The plural is chosen for quantity 8, and 8 is also its format argument, matching
                // the limit checked in updateItems.
                builder.setMessage(
                    component.context.resources.getQuantityString(
                        R.plurals.add_favorites_recommendation_count,
                        8,
                        8
                    )
                )
                builder.setPositiveButton(R.string.dialog_too_many_favorites_positive)
                builder.setNeutral(R.string.dialog_too_many_favorites_negative) {
                        _, _ -> addToFavorites() }
            })
    }

    companion object
}
