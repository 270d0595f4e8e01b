package dralalio.launcher.savesystem.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import app.launcher.IconCallback
import app.launcher.ItemDao
import app.launcher.ItemDao2
import app.launcher.ItemEntity
import app.launcher.ItemRecord
import app.launcher.Product
import app.launcher.Profile
import app.launcher.SaveRecord
import app.launcher.ShortcutEntity
import app.launcher.ShortcutRange
import app.launcher.ShortcutTable
import app.launcher.WidgetSizeSource

/**
 * The launcher's database, schema 47: the tables that DatabaseProvider's migrations leave behind.
 * It is built (with those migrations) by DatabaseProvider.createDatabase.
 */
@Database(
    entities = [
        ShortcutRange::class, IconCallback::class, WidgetSizeSource::class, ShortcutEntity::class,
        SaveRecord::class, ItemRecord::class, ItemEntity::class, Product::class, CustomIcon::class,
        Profile::class,
    ],
    version = 47,
    exportSchema = false,
)
/**
 * Any entity change needs version raised above 47 and a matching migration in DatabaseProvider, or
 * Room refuses to open existing databases. exportSchema false writes no schema file.
 */
abstract class DataBase : RoomDatabase() {
    /** Apps (App table). */
    abstract val appDao: ItemDao2

    /** Custom icons chosen for items (CustomIcon table). */
    abstract val iconHistory: CustomIconDao

    /** Shortcuts (Shortcut table). */
    abstract fun shortcutTable(): ShortcutTable

    /** Placed widgets (Widget table). */
    abstract fun widgetDao(): WidgetDao

    /** Feed items (Feed table). */
    abstract fun feedDao(): FeedDao

    /** Item launches (Oc table). */
    abstract fun usageDao(): UsageDao

    /** Posts and their vote options (Post, VoteOption tables). */
    abstract fun itemDao(): ItemDao

    /** Purchases (Purchase table). */
    abstract fun purchaseDao(): PurchaseDao

    /** Contextual profiles (ContextualProfile table). */
    abstract val profileStore: ProfileDao
}
