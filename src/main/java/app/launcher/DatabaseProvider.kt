/*
 * Builds the app's Room database and holds the steps that rewrite an existing on-disk schema, one
 * version step at a time, up to the current shape. The builder registers CallbackMigration
 * objects, and Room chains them by start and end version when an older file is opened. Each
 * migration only runs raw SQL through the lambda it was given. Later steps assume the tables and
 * columns left by earlier ones, so each lambda relies on every lower step having already run.
 */
package app.launcher

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dralalio.launcher.savesystem.sql.DataBase

/**
 * Stateless holder: it keeps no database reference, so every createDatabase call builds a fresh
 * instance over the same file.
 */
object DatabaseProvider {

    /**
     * Room opens the file lazily, so these migrations run on the first real access, not here. No
     * fallback-to-destructive option is set, so a stored version with no chain of registered steps
     * to the target makes Room throw instead of wiping data. That includes any version below 40.
     */
    fun createDatabase(context: Context): DataBase {
        return Room.databaseBuilder(context, DataBase::class.java, "DataBase").apply {
            addMigrations(
                CallbackMigration(40, 41) {
                    // Only removes the index. The table and its rows stay.
                    it.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
                },
                CallbackMigration(41, 42) {
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
                },
                CallbackMigration(42, 43) {
                    // Looked up when the migration runs, so the default is the serial of whichever
                    // profile first opens the database after the upgrade.
                    val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
                    val userSerialNumber = userManager.getSerialNumberForUser(Process.myUserHandle())
                    // A NOT NULL column added with a DEFAULT fills every existing row with that
                    // value. If the serial is 0, all old shortcuts, widgets, apps and NSCEntity
                    // rows get user 0.
                    it.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerialNumber")
                    it.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerialNumber")
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerialNumber")
                    it.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerialNumber")
                    // The old two-column unique index is swapped for one that includes user, so
                    // the same package and class may appear once per profile instead of once
                    // overall.
                    it.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                    it.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
                },
                CallbackMigration(43, 44) {

                    // Feed's key is (id, type, item_index). The copy below writes type 0 for every
                    // row, so two FeedEntity rows sharing feed_type and feed_index break the key
                    // and make the INSERT throw.
                    it.execSQL(
                        "CREATE TABLE IF NOT EXISTS Feed ( " +
                                "'id' INTEGER NOT NULL, " +
                                "'type' INTEGER NOT NULL, " +
                                "'item_id' INTEGER NOT NULL, " +
                                "'item_type' INTEGER NOT NULL," +
                                "'item_index' INTEGER NOT NULL, " +
                                "PRIMARY KEY('id','type','item_index')" +
                                ")"
                    )
                    // The new tables are created first because SQLite cannot rename or retype
                    // these columns in place. Data is copied into them and the old tables are
                    // dropped afterwards.
                    it.execSQL(
                        "CREATE TABLE IF NOT EXISTS App ( " +
                                "'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, " +
                                "'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, " +
                                "'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, " +
                                "'install_date' INTEGER NOT NULL, " +
                                "'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, " +
                                "'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, " +
                                "'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, " +
                                "'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id)" +
                                ")"
                    )
                    it.execSQL(
                        "CREATE TABLE IF NOT EXISTS Widget ( " +
                                "'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, " +
                                "'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, " +
                                "'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, " +
                                "'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))"
                    )

                    it.execSQL(
                        "CREATE TABLE IF NOT EXISTS Shortcut( " +
                                "'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, " +
                                "'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, " +
                                "'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, " +
                                "'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, " +
                                "'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, " +
                                "'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, " +
                                "'app_id' INTEGER NOT NULL, " +
                                "'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, " +
                                "'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL" +
                                ", PRIMARY KEY(`id`))"
                    )

                    it.execSQL(
                        "CREATE TABLE IF NOT EXISTS Oc ( " +
                                "'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, " +
                                "'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))"
                    )

                    // Columns are renamed during the copy: feed_type becomes the Feed id,
                    // feed_index becomes item_index, and the old id and type become item_id and
                    // item_type.
                    it.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                    // store_cat is not in AppEntity, so it starts at 0. The other new names take
                    // usage_rank, app_type, icon_color_vibrant, modified_icon and corrected_label.
                    // icon is NOT NULL, so any AppEntity row with a null modified_icon makes this
                    // insert fail.
                    it.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
                    // Every copied Oc row gets item_type 0 and flags 1. date is the primary key,
                    // so duplicate OcEntity dates stop the copy.
                    it.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")

                    // Must run after the Feed copy, since before it the Feed table is empty.
                    it.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")


                    // The drops come only after every copy, because the INSERT ... SELECT
                    // statements read from these tables.
                    it.execSQL("DROP TABLE AppEntity")
                    it.execSQL("DROP TABLE FeedEntity")
                    it.execSQL("DROP TABLE WidgetEntity")
                    it.execSQL("DROP TABLE NSCEntity")
                    it.execSQL("DROP TABLE ShortcutEntity")
                    it.execSQL("DROP TABLE OcEntity")
                    // Created after AppEntity is dropped. It enforces the same per-user uniqueness
                    // on App as the index added in 42→43.
                    it.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")

                },
                CallbackMigration(44, 45) {

                    it.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL" +
                            ", 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL" +
                            ", PRIMARY KEY('id'))")

                    // Deleting or re-keying a Post cascades to its vote options. SQLite applies
                    // this only when foreign keys are enabled on the connection.
                    it.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL" +
                            ", PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                    // Indexes the foreign key column so cascades and lookups by post avoid a full
                    // table scan.
                    it.execSQL("CREATE  INDEX index_VoteOption_post ON VoteOption ('post')")

                    it.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL," +
                            "'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, " +
                            "'jwt' TEXT, 'flags' INTEGER NOT NULL" +
                            ", PRIMARY KEY('purchase_token'))")
                    // Rebuilds Shortcut so id becomes AUTOINCREMENT and the column set changes,
                    // which a plain ALTER TABLE cannot do.
                    it.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                            ", `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL" +
                            ", `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL" +
                            ", `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB" +
                            ", `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL" +
                            ", `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL" +
                            ", `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT" +
                            ", `rank` INTEGER NOT NULL)")

                    // custom_icon, custom_icon_color, disabled_message and disabled_reason are not
                    // carried over. The new original_label and original_icon start NULL, and
                    // original_icon_color starts at 0.
                    it.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, " +
                            "flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank)" +
                            " SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, " +
                            "NULL"
                            + ",           normalized_label, flags, icon, icon_color, " +
                            "NULL"
                            + ",          " +
                            "0"
                            + ",                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, " +
                            "rank"
                            + " FROM Shortcut")
                    // The drop has to come before the rename, because the name Shortcut is still
                    // taken until the old table is gone.
                    it.execSQL("DROP TABLE Shortcut")
                    it.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
                },
                CallbackMigration(45, 46) {
                    // The order matters. Mapping 1→0 first and then 2→1 gives 1→0 and 2→1. In the
                    // reverse order, a 2 would become 1 and then 0.
                    it.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
                    it.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
                },
                CallbackMigration(46, 47) {
                    // One row per icon suggestion. The key includes the launcher icon pack and
                    // suggestion_index, so one item can hold several suggestions per pack.
                    it.execSQL("""
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """)
                    // Supports lookups of all custom icons for one item. The next index supports
                    // lookups by launcher icon pack.
                    it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
                    it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")
                    // feed_type is the AUTOINCREMENT key, so each profile gets a new, never reused
                    // number. uuid is kept unique by the index that follows.
                    it.execSQL("""
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """
                    )
                    it.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
                },
                CallbackMigration(48, 47) {
                    // Registered as a step from 48 down to 47. Room takes it only when a version
                    // 48 file is opened by code whose schema version is 47, and it leaves the rest
                    // of the schema unchanged.
                    it.execSQL("DROP TABLE Notification")
                }
            )
        }.build()
    }

    /** Migration whose work is done by the given callback. */
    class CallbackMigration(start: Int, end: Int, private val callback: (SupportSQLiteDatabase) -> Unit) :
        Migration(start, end) {

        /**
         * Room calls this with the open database when this step is on the chosen path. Any
         * exception from a statement in the callback escapes and fails the database open.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            callback(database)
        }
    }
}
