package app.launcher

import android.content.Intent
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
import dralalio.launcher.util.PackageUserKey

/**
 * A stored shortcut as listed on the home screen, backed by its Shortcut row. Type 0 is an app
 * shortcut the system keeps (started through LauncherApps); the others carry their launch intents.
 */
class ShortcutCreateEvent(host: AppComponent, entity: ShortcutEntity) : ItemInfo(
    host,
    PackageUserKey(entity.packageName, host.users.userOf(entity.user)),
    ItemInfoId(entity.id, 2),
) {
    var entity: ShortcutEntity = entity
        private set

    init {
        // Binds the label, section and rank at construction, so the item is complete before any
        // later update.
        update(entity)
    }

    val shortcutId: String
        get() = entity.shortcutId

    val type: Int
        get() = entity.type

    val flags: Int
        get() = entity.flags

    /** Whether the shortcut is pinned to the launcher rather than only offered by its app. */
    val isShortcutPinned: Boolean
        get() = dralalio.launcher.savesystem.ShortcutEntityFactory.isPinned(entity)

    override val isShortcut: Boolean
        get() = true

    override val isSupported: Boolean
        get() = true

    fun packageUserKey(): PackageUserKey = helper

    fun itemId(): ItemInfoId = record

    /** Takes the row's new state; the icon is built again on the next load. */
    fun update(entity: ShortcutEntity) {
        this.entity = entity
        // Both the search label and the section come from the normalized label, not from the shown
        // one.
        bind(entity.id, entity.label, entity.normalizedLabel, null, 0, AlphabetSection(entity.normalizedLabel), entity.rank, 0)
    }

    override fun preparePreview(): Drawable {
        // The stored icon bytes come first. When there are none, or they fail to decode, the app's
        // icon is used.
        entity.icon?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return BitmapDrawable(context.resources, it) }
        }
        return context.packageManager.getApplicationIcon(entity.packageName)
    }

    override fun open(controller: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        // Launches from a listed item are logged (and counted as usage).
        options?.let { launch(controller, it) }
        // The tapped view's on-screen rectangle becomes the launch's source bounds; it is null
        // when there is no view.
        val bounds = view?.let { v -> Rect().also { v.getGlobalVisibleRect(it) } }
        if (entity.type == 0) {
            // The system starts a type 0 shortcut by its package and id for the row's user, so the
            // stored intents are not used here.
            controller.launcherAppsCallback.startShortcut(entity.packageName, entity.shortcutId, bounds, bundle, helper.user)
        } else {
            // launch_intents holds the intents as URIs, one a line; the last one is started on top
            // of the others.
            val intents = entity.launchIntents.lines().filter { it.isNotBlank() }
                .map { Intent.parseUri(it, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            // Only the activity started last, the one on top, gets the source bounds.
            intents.lastOrNull()?.sourceBounds = bounds
            context.startActivities(intents.toTypedArray(), bundle)
        }
    }
}
