package dralalio.launcher.savesystem

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import app.launcher.IdPool
import app.launcher.LabelProcessor
import app.launcher.ShortcutEntity
import app.launcher.ShortcutItem
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.icon.IconLoader.IconUtils.toBitmap
import dralalio.launcher.icon.IconLoader.IconUtils.toPngBytes
import dralalio.launcher.util.ComponentUserKey
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Builds Shortcut rows: from an app shortcut the system reports (type 0) or from a legacy
 * ACTION_CREATE_SHORTCUT result (type 1) or a
 * pinned Sesame shortcut (type 2). launch_intents holds the intents as URIs, one a line;
 * app_id names the App row of the shortcut's activity and fallback_app_id one of its package.
 */
object ShortcutEntityFactory {
    const val TYPE_APP_SHORTCUT = 0
    const val TYPE_LEGACY = 1
    const val TYPE_SESAME = 2
    /**
     * Independent bits: a pinned, blacklisted shortcut has flags 0x6.
     */
    private const val FLAG_PINNED = 0x2
    private const val FLAG_BLACKLISTED = 0x4

    /** The id is left 0: SQLite gives it on insert. The pool draws no id for shortcuts. */
    fun createItem(component: SaveSystemComponent, idPool: IdPool, item: ShortcutItem, blacklisted: Boolean): ShortcutEntity {
        val title = item.title.toString()
        val icon = item.getIcon(component.iconManager.density)
        // Intents are stored as intent-scheme URIs, one a line; flags take pinned from the
        // system's state now and blacklisted from the caller.
        return ShortcutEntity(
            packageName = item.packageName,
            className = item.component.className,
            user = item.serial,
            shortcutId = item.className,
            launchIntents = item.intents.joinToString("\n") { it.toUri(Intent.URI_INTENT_SCHEME) },
            categories = item.categories.joinToString(","),
            label = title,
            normalizedLabel = LabelProcessor(component).process(title),
            flags = (if (item.isPinned()) FLAG_PINNED else 0) or (if (blacklisted) FLAG_BLACKLISTED else 0),
            icon = icon.toBitmap()?.toPngBytes(),
            timeStamp = item.installTime,
            type = TYPE_APP_SHORTCUT,
            longLabel = item.description.toString(),
            rank = item.rank,
        ).also { linkApp(component, it) }
    }

    /** A legacy shortcut: the intent it starts, its name and its icon come in the result extras. */
    fun createFromIntent(component: SaveSystemComponent, idPool: IdPool, data: Intent): ShortcutEntity {
        // Without EXTRA_SHORTCUT_INTENT this throws IllegalArgumentException. A missing name gives
        // an empty label, a missing icon a null one.
        val target = requireNotNull(data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java))
        val title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).orEmpty()
        val icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java)
        // The explicit component's package first, then the intent's package, else the launcher's
        // own.
        val packageName = target.component?.packageName ?: target.`package` ?: component.context.packageName
        // Legacy rows always belong to the current user, and the target's URI doubles as
        // shortcutId, so the same target gives the same id.
        return ShortcutEntity(
            packageName = packageName,
            className = target.component?.className,
            user = component.users.serialOf(component.users.currentUser),
            shortcutId = target.toUri(0),
            launchIntents = target.toUri(Intent.URI_INTENT_SCHEME),
            label = title,
            normalizedLabel = LabelProcessor(component).process(title),
            icon = icon?.toPngBytes(),
            timeStamp = System.currentTimeMillis(),
            type = TYPE_LEGACY,
        ).also { linkApp(component, it) }
    }

    /**
     * A Sesame shortcut pinned with one of its actions: the row starts that action's intent. It is
     * filed under the app it was pinned from (caret), else under the shortcut's own component.
     */
    fun createFromSesame(component: SaveSystemComponent, idPool: IdPool, shortcut: SesameShortcut, caret: ComponentUserKey?, action: ShortcutAction): ShortcutEntity {
        val users = component.users
        val title = shortcut.plainLabel
        // With neither caret nor a parsable componentName, className is null and linkApp leaves
        // appId 0.
        return ShortcutEntity(
            packageName = shortcut.packageName,
            className = caret?.component?.className ?: shortcut.componentName?.let { ComponentName.unflattenFromString(it)?.className },
            user = users.serialOf(caret?.user ?: users.currentUser),
            shortcutId = shortcut.id,
            launchIntents = action.intent.toUri(Intent.URI_INTENT_SCHEME),
            label = title,
            normalizedLabel = LabelProcessor(component).process(title),
            timeStamp = System.currentTimeMillis(),
            type = TYPE_SESAME,
            longLabel = action.label,
        ).also { linkApp(component, it) }
    }

    fun isPinned(entity: ShortcutEntity): Boolean = entity.flags and FLAG_PINNED != 0

    fun setFlag(entity: ShortcutEntity, pinned: Boolean) {
        // Touches only the pinned bit; the blacklisted bit is kept.
        entity.flags = if (pinned) entity.flags or FLAG_PINNED else entity.flags and FLAG_PINNED.inv()
    }

    /** Carries the stored row's identity and the user's choices over to the rebuilt one. */
    fun copyFields(old: ShortcutEntity, new: ShortcutEntity) {
        // Keeping the row id makes saving replace the stored row rather than add one.
        new.id = old.id
        // Blacklisted survives a rebuild even when the new row was built without it; pinned comes
        // from the new row alone.
        new.flags = new.flags or (old.flags and FLAG_BLACKLISTED)
        new.usage = old.usage
        new.originalLabel = old.originalLabel
        new.originalIcon = old.originalIcon
        new.originalIconColor = old.originalIconColor
    }

    private fun linkApp(component: SaveSystemComponent, entity: ShortcutEntity) {
        val apps = component.dataBase.appDao
        // 0 when the row has no class or no App row matches; fallbackAppId matches by package and
        // user alone.
        entity.appId = entity.className?.let { apps.findIdByKey(entity.packageName, it, entity.user) } ?: 0
        entity.fallbackAppId = apps.findIdByName(entity.packageName, entity.user) ?: 0
    }
}
