/*
 * Keeps the launcher's shortcut table in step with the system's app shortcuts, legacy intent
 * shortcuts and Sesame shortcuts, and pins, unpins and lists them. The init block registers this
 * instance for frame and activity events and as the change listener of saveSystem. Every frame
 * calls initializeShortcuts, which acts at most once per instance until resetShortcuts: it either
 * reloads all shortcuts into the table or starts a SesameShortcutObserver, and a preferences flag
 * records a finished load. Database work runs on Dispatchers.IO and returns an ItemChangeBatch
 * that is dispatched afterwards, while type 0 items on API 25+ are pinned through saveSystem
 * instead. Config activities are started with request code 5402, and onActivityResult only handles
 * results carrying that code.
 */
package app.launcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.sesame.SesameActionItem
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.util.PackageStampSet
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageStamp
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.PinRequestHelper
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError
import dralalio.launcher.util.logException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Handles app shortcuts (N), legacy intent shortcuts and Sesame shortcuts: loads them into the
 * database, pins and unpins them and answers shortcut requests of config activities.
 */
class ShortcutManager(
        private val launcher: SaveSystemComponent,
        private val saveSystem: LauncherAppsCallback,
        private val sesame: SesameIntegration
) : HomeActionDispatcher.FrameListener,
    HomeActionDispatcher.ActivityListener,
    LauncherAppsCallback.ChangesListener {

    /**
     * Guards initializeShortcuts, which onFrame calls on every frame, so the load or observer
     * setup runs once; only resetShortcuts sets it back to false.
     */
    private var initialized = false
    private val prefs: SharedPreferences = launcher.preferences

    init {
        launcher.eventBus.addFrameListener(this)
        launcher.eventBus.addActivityListener(this)
        // Registering here makes package changes arrive in onChangesReady.
        saveSystem.listener = this
    }

    /**
     * Starts the shortcut config activity for the item; its answer comes back through
     * onActivityResult under request code 5402.
     */
    fun requestPinShortcut(activity: Activity, shortcutItem: ShortcutItems) {
        // On O and later, shortcut configs of other profiles are started through an IntentSender.
        if (SdkLevels.hasApi26
                && shortcutItem.packageUserKey().user != launcher.users.currentUser
                && shortcutItem is ShortcutItems.ShortcutInfoItem) {
            val intentSender = saveSystem.getShortcutConfigIntentSender(shortcutItem.shortcutInfo)
            try {
                // The arguments after 5402 are no fill-in intent, a zero flags mask, zero flag
                // values and zero extra flags.
                activity.startIntentSenderForResult(intentSender,
                        5402, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                ErrorReporter.reportActivityError(activity)
            }
        } else {
            // Used below API 26, for items of the current user, and for items that are not
            // ShortcutInfoItem: the item's own component gets ACTION_CREATE_SHORTCUT.
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
                    .setComponent(shortcutItem.component.component)
            try {
                activity.startActivityForResult(intent, 5402)
            } catch (e1: ActivityNotFoundException) {
                ErrorReporter.reportActivityError(activity)
            } catch (e2: SecurityException) {
                // A SecurityException is only logged, with no error shown to the user as in the
                // ActivityNotFoundException case.
                e2.logError(activity)
            }
        }
    }

    /**
     * Inserts a shortcut built from a config activity's result intent; the IO block returns the
     * batch, and dispatch runs once that block ends.
     */
    fun createAndPinLegacyShortcut(intent: Intent) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                val changeBatch = ItemChangeBatch(launcher)
                val sharedIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
                // An empty EXTRA_SHORTCUT_INTENT returns the empty batch, so dispatch still runs
                // but adds nothing.
                if (PinRequestHelper.isEmptyIntent(sharedIntent)) {
                    return@withContext changeBatch
                }
                val table = launcher.dataBase.shortcutTable()
                try {
                    // The entity is built from the whole result intent, not only from its
                    // EXTRA_SHORTCUT_INTENT extra.
                    val entity = ShortcutEntityFactory.createFromIntent(launcher, IdPool(launcher), intent)
                    // Sets to true the same flag that changeShortcutPinnedState sets from its
                    // state argument, so the new row starts out pinned.
                    ShortcutEntityFactory.setFlag(entity, true)
                    table.insert(entity)
                    // The id is looked up after the insert as the newest row with the entity's time
                    // stamp, so another row of the same package is not taken for it.
                    val shortcutId = table.findIdByTime(entity.timeStamp)
                    if (shortcutId == null) {
                        // error throws IllegalStateException into the catch below, which reports
                        // it; the batch then stays empty although the row was inserted.
                        error("id is null")
                    }
                    entity.id = shortcutId
                    changeBatch.add(ShortcutCreateEvent(launcher, entity))
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
                changeBatch
            }.dispatch()
        }
    }

    /**
     * Both wrappers share changeShortcutPinnedState and differ only in the state passed.
     */
    fun pinShortcut(event: ShortcutCreateEvent) {
        changeShortcutPinnedState(event, true)
    }

    fun unpinShortcut(event: ShortcutCreateEvent) {
        changeShortcutPinnedState(event, false)
    }

    /**
     * Builds the child list shown under an item; the result depends on the item type and on
     * whether the purchase state is pro.
     */
    fun getItems(itemInfo: ItemInfo): List<ItemInfo> {
        val result: List<ItemInfo>
        val lockerEnabled = launcher.purchaseModel.getState().isPro
        when (itemInfo) {
            is LaunchItem -> {
                val launchItem: LaunchItem = itemInfo
                val componentKey = launchItem.componentKey
                // Throws a NullPointerException when the component key carries no user.
                val userSerial = launcher.users.serialOf(componentKey.user!!)
                val db = launcher.dataBase
                val manifestShortcuts: List<ItemInfo> =
                    if (sesame.isIntegrationEnabled && lockerEnabled && launcher.users.profiles().contains(componentKey.user)) {
                        val shortcuts = try {
                            db.shortcutTable().findAllByTag(componentKey.packageName, componentKey.className, userSerial)
                                .map { ShortcutCreateEvent(launcher, it)
                                }
                        } catch (e: Exception) {
                            e.logException()
                            emptyList()
                        }
                        // Sesame shortcuts get their position in the returned list as index.
                        val managed = sesame.getComponentShortcuts(componentKey.component).mapIndexed { index: Int, shortcut: SesameShortcut ->
                            SesameShortcutItem(launcher, shortcut, index) }
                        if (shortcuts.isNotEmpty()) {
                            shortcuts + managed
                        } else {
                            managed
                        }
                    } else {
                        try {
                            db.shortcutTable()
                                .findAllByName(componentKey.packageName, componentKey.className, userSerial)
                                .map { ShortcutCreateEvent(launcher, it)
                                }
                        } catch (e: Exception) {
                            e.logException()
                            emptyList()
                        }
                    }

                // Example: not pro gives only the table and Sesame shortcuts; pro with a feed of 2
                // items and 3 shortcuts gives those 2 feed items first, then the 3 shortcuts.
                if (!lockerEnabled) {
                    result = manifestShortcuts
                } else {
                    val shortcutItem = launcher.feed.getFeed(launchItem)
                    result = if (shortcutItem == null) manifestShortcuts else shortcutItem.getItems() + manifestShortcuts
                }
            }

            is ShortcutCreateEvent -> {
                // A stored shortcut only has children through its feed, and only in the pro state.
                if (!lockerEnabled) {
                    result = emptyList()
                } else {
                    val feed = launcher.feed.getFeed(itemInfo)
                    result = if (feed == null) emptyList() else feed.getItems()
                }
            }

            is SesameShortcutItem -> {
                // One SesameActionItem per action of the shortcut, all tied to the same shortcut.
                result = itemInfo.actions().map { SesameActionItem(launcher, itemInfo.shortcut(), it) }
            }

            else -> {
                result = emptyList()
            }
        }
        return result
    }

    fun onItemClick(itemInfo: ItemInfo) {
        // Branches are tried top to bottom, so an item matching several types takes the first
        // matching branch.
        when (itemInfo) {
            is SesameShortcutItem -> {
                // Pins with the first action; first() throws NoSuchElementException when the
                // shortcut has no actions.
                pinSesameShortcut(itemInfo.shortcut(), itemInfo.shortcut().actions.first())
            }

            is SesameActionItem -> {
                pinSesameShortcut(itemInfo.shortcut(), itemInfo.action())
            }

            is ShortcutItems -> {
                // Config items go through the event bus instead of being pinned here.
                launcher.eventBus.runAction(HomeAction.CONFIGURE_SHORTCUT, itemInfo)
            }

            is ShortcutCreateEvent -> {
                pinShortcut(itemInfo)
            }

            else -> {
                // Any other item type throws with the item's text.
                throw SwitchCaseException(itemInfo.toString())
            }
        }
    }

    fun startShortcutActivity(
            packageName: String, component: String,
            bounds: Rect, optionsBundle: Bundle?, userHandle: UserHandle
    ): Boolean {
        return saveSystem.startShortcut(packageName, component, bounds, optionsBundle, userHandle)
    }

    fun removeShortcut(shortcutData: SesameShortcut) {
        sesame.removeShortcut(shortcutData)
    }

    fun createPinIntent(packageUserKey: PackageUserKey): Intent? {
        return sesame.getAppConfigIntent(packageUserKey)
    }

    /**
     * When Sesame returns a saved shortcut, an unpinned one is found in the table by package,
     * class and serial and pinned; with no saved shortcut a new pinned row is created as in
     * createAndPinLegacyShortcut.
     */
    fun pinSesameShortcut(shortcutData: SesameShortcut, shortcutAction: ShortcutAction, caretLocation: ComponentUserKey? = null) {
        val saveShortcut = sesame.createShortcut(saveSystem, shortcutData)
        if (saveShortcut != null) {
            if (saveShortcut.isPinned()) {
                // An already pinned shortcut is only logged, with nothing changed.
                RuntimeException("Shortcut is already pinned").logError(launcher.context)
            } else {
                launcher.launch {
                    val event = withContext(Dispatchers.IO) {
                        launcher
                            .dataBase
                            .shortcutTable().findOne(saveShortcut.packageName, saveShortcut.className, saveShortcut.serial)
                            ?.let { ShortcutCreateEvent(launcher, it) }
                    }
                    // No matching row means nothing is pinned and nothing is reported.
                    if (event != null) {
                        pinShortcut(event)
                    }
                }
            }
        } else {
            launcher.launch {
                withContext(Dispatchers.IO) {
                    val changeBatch = ItemChangeBatch(launcher)
                    val table = launcher.dataBase.shortcutTable()
                    try {
                        val entity = ShortcutEntityFactory.createFromSesame(launcher, IdPool(launcher), shortcutData, caretLocation, shortcutAction)
                        ShortcutEntityFactory.setFlag(entity, true)
                        table.insert(entity)
                        // As in the legacy path, the newest row with the entity's time stamp is the
                        // one just inserted.
                        val shortcutId = table.findIdByTime(entity.timeStamp)
                        if (shortcutId == null) {
                            error("id is null")
                        }
                        entity.id = shortcutId
                        changeBatch.add(ShortcutCreateEvent(launcher, entity))
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                    changeBatch
                }.dispatch()
            }
        }
    }

    fun onResume() {
        // no op
    }

    /**
     * Type 0 items without flag 32 on API 25+ get a specific message, and any other item gets the
     * generic error.
     */
    fun showShortcutErrorMessage(shortcutCreateEvent: ShortcutCreateEvent) {
        val context = launcher.context
        if (shortcutCreateEvent.type == 0 && (shortcutCreateEvent.flags and 32) != 32 && SdkLevels.hasApi25) {
            // Shortcuts can only be read while the launcher is the default one, so that case gets
            // its own long toast and returns.
            if (!PinRequestHelper.isDefaultLauncher(context)) {
                Toast.makeText(context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
                return
            }
            val packageUserKey = shortcutCreateEvent.packageUserKey()
            val shortcutId = shortcutCreateEvent.shortcutId
            launcher.launch {
                val message = withContext(Dispatchers.Default) {
                    // The title is read on Dispatchers.Default; a missing shortcut or title yields
                    // null.
                    saveSystem.getShortcut(packageUserKey.packageName, packageUserKey.user, shortcutId)?.title?.toString()
                }
                // Fall back to a generic text when the shortcut has no label.
                val shortcut = message.takeUnless { it.isNullOrEmpty() }
                    ?: context.getString(R.string.shortcut_not_available)
                Toast.makeText(context, shortcut, Toast.LENGTH_SHORT).show()
            }
        } else {
            ErrorReporter.showError(context, R.string.error_shortcut_not_available)
        }
    }

    override fun onFrameEnd() {}

    /**
     * Clearing both flags makes the next initializeShortcuts reload all shortcuts instead of only
     * observing them.
     */
    fun resetShortcuts() {
        val edit = prefs.edit()
        edit.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        edit.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
        edit.apply()
        initialized = false
        // When the integration is not active this call does nothing, and later frames retry since
        // initialized stays false.
        initializeShortcuts()
    }

    /**
     * Type 0 items on API 25+ are pinned or unpinned through saveSystem with no change batch;
     * every other item is changed in the table and the change is dispatched.
     */
    private fun changeShortcutPinnedState(shortcutItem: ShortcutCreateEvent, state: Boolean) {
        launcher.launch {
            if (shortcutItem.type == 0 && SdkLevels.hasApi25) {
                withContext(Dispatchers.IO) {
                    val packageUserKey = shortcutItem.packageUserKey()
                    saveSystem.pinShortcut(packageUserKey, shortcutItem.shortcutId, state)
                }
            } else {
                withContext(Dispatchers.IO) {
                    val changeBatch = ItemChangeBatch(launcher)
                    val table = launcher.dataBase.shortcutTable()
                    try {
                        if (state) {
                            val entity = table.findId(shortcutItem.itemId().id)
                                ?: return@withContext changeBatch
                            ShortcutEntityFactory.setFlag(entity, state)
                            table.update(entity)
                            changeBatch.add(ItemChangeBatch.ShortcutChange(shortcutItem, entity), true)
                        } else {
                            // Unpinning removes the item's feed entry, sets its usage flags to 1
                            // and then deletes the row, and the batch removes the item by the same
                            // id.
                            val itemId = shortcutItem.itemId()
                            val db = launcher.dataBase
                            db.feedDao().removeItem(itemId.id, itemId.type)
                            db.usageDao().setFlags(itemId.id, itemId.type, 1)
                            table.delete(itemId.id)
                            changeBatch.remove(itemId)
                        }
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                    changeBatch
                }.dispatch()
            }
        }
    }

    /**
     * Below API 25 there is no observer: once the flag is set, this only marks the instance
     * initialized.
     */
    private fun initializeShortcuts() {
        if (!initialized && sesame.isIntegrationActive) {
            if (SdkLevels.hasApi25) {
                if (prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
                    // On API 25+ with the flag set, the observer is created instead of reloading;
                    // its reference is not kept here.
                    SesameShortcutObserver(launcher, this, saveSystem)
                } else {
                    // initialized is set below even though loadAllNSCs finishes later on another
                    // dispatcher.
                    loadAllNSCs()
                }
            } else {
                if (!prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)) {
                    loadAllNSCs()
                }
            }
            initialized = true
        }
    }

    /**
     * The key matches the one initializeShortcuts reads on this API level; a failed load leaves it
     * false, so a later instance loads again.
     */
    private fun markShortcutsInitialized(loaded: Boolean) {
        if (loaded) {
            val key = if (SdkLevels.hasApi25) {
                "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED"
            } else {
                "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED"
            }
            val edit = prefs.edit()
            edit.putBoolean(key, true)
            edit.apply()
        }
    }

    // Replaces the stored app shortcuts with the ones currently reported by the system.
    private fun loadAllNSCs() {
        // Deletes every type 0 row and its feed items of type 2, then inserts the shortcuts the
        // system reports now.
        launcher.launch {
            var loaded = false
            withContext(Dispatchers.IO) {
                val shortcutDao = launcher.dataBase.shortcutTable()
                try {
                    val allIds = shortcutDao.findIds(0)
                    if (allIds.isNotEmpty()) {
                        launcher
                            .dataBase
                            .feedDao().removeItems(allIds, 2)
                        shortcutDao.deleteIdList(allIds)
                    }
                } catch (e: Exception) {
                    e.logException()
                    // If the deletion fails, loaded stays false and no insert is tried.
                    return@withContext
                }
                val items = if (SdkLevels.hasApi25) {
                    // The fold concatenates each profile's shortcuts into one list; for example,
                    // profiles with 3 and 2 shortcuts give 5 items.
                    launcher.users.profiles().fold(
                        mutableListOf<ShortcutItem>(),
                        { acc: MutableList<ShortcutItem>, handle: UserHandle ->
                            acc.addAll(saveSystem.getShortcutsForUser(handle))
                            acc
                        })
                } else {
                    LegacyShortcuts.shortcutsAll(launcher)
                }
                // One IdPool is shared by every item built in this load.
                val idPool = IdPool(launcher)
                val mapped = items.map { ShortcutEntityFactory.createItem(launcher, idPool, it, blacklisted = false) }
                try {
                    shortcutDao.insertAll(mapped)
                } catch (e: Exception) {
                    // A failed insert returns without logging, and loaded stays false although the
                    // old rows were already deleted.
                    return@withContext
                }
                loaded = true
            }
            // Runs after the IO block, so the flag is written only once the insert has finished.
            markShortcutsInitialized(loaded)
        }
    }

    /**
     * Puts the system's pinned shortcuts first, followed by Sesame and table rows, depending on
     * the integration state.
     */
    fun getAllShortcuts(): List<ItemInfo> {
        // The shortcuts pinned in the system, as the stored app shortcut items that stand for them.
        val stored = launcher.shortcutManager.getAllShortcuts()
        // A pinned shortcut is kept only when a stored type 0 item has shortcutId equal to its
        // className and the same package; for example, a pin with no such item is dropped by
        // mapNotNull.
        val pinned = saveSystem.allPinnedShortcuts.mapNotNull { p ->
            stored.firstOrNull { it.type == 0 && it.shortcutId == p.className && it.packageUserKey().packageName == p.packageName }
        }
        val sesameResult: List<ItemInfo>
        // Enabled integration adds the Sesame shortcuts and the current user's rows; otherwise all
        // rows are added only while the integration is active, or none.
        if (sesame.isIntegrationEnabled) {
            val entities = sesame.allShortcuts.mapIndexed { index: Int, shortcut: SesameShortcut -> SesameShortcutItem(launcher, shortcut, index) }
            sesameResult = try {
                launcher.dataBase.shortcutTable().findByUser(launcher.users.serialOf(launcher.users.currentUser)).map { ShortcutCreateEvent(launcher, it) }
            } catch (e: Exception) {
                e.logException()
                emptyList()
            }
            return pinned + entities + sesameResult
        } else {
            sesameResult = if (sesame.isIntegrationActive) {
                try {
                    launcher.dataBase.shortcutTable().getAll().map { ShortcutCreateEvent(launcher, it) }
                } catch (e: Exception) {
                    e.logException()
                    emptyList()
                }
            } else {
                emptyList()
            }
            return pinned + sesameResult
        }
    }

    /**
     * initializeShortcuts returns at once after its first run, so per-frame calls cost a flag
     * check.
     */
    override fun onFrame(frame: Long) {
        initializeShortcuts()
    }

    /**
     * Passes the changed package set on with forceUpdate false.
     */
    override fun onChangesReady(changes: PackageStampSet<PackageStamp>) {
        UpdateShortcutTask(
                component = launcher,
                repository = saveSystem,
                packages = changes,
                forceUpdate = false
        )
    }

    /**
     * Results with another request code return false; every 5402 result returns true, even a
     * cancelled one.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode != 5402) {
            return false
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (SdkLevels.hasApi26) {
                // On API 26+ a pin request in the result is answered here and the legacy path is
                // skipped.
                val pinItemRequest = PinRequestHelper.extractRequest(intent)
                if (pinItemRequest != null) {
                    // Only a valid shortcut request is accepted; any other request is logged with
                    // its type and validity.
                    if (pinItemRequest.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT &&
                            pinItemRequest.isValid) {
                        val ok = pinItemRequest.accept()
                        if (!ok) {
                            // accept() returns false when the request could not be completed,
                            // which is shown as a pin error.
                            ErrorReporter.showPinError(launcher.context)
                        }
                    } else {
                        IllegalArgumentException("Pin item request invalid. "
                                + "Type: " + pinItemRequest.requestType
                                + ", isValid: " + pinItemRequest.isValid)
                                .logError(launcher.context)
                    }
                    return true
                }
            }
            // Below API 26, or without a pin request, the result is treated as a legacy shortcut
            // intent.
            createAndPinLegacyShortcut(intent)
        }
        return true
    }

    fun createShortcut(intent: Intent) {
        sesame.launchIntent(intent)
    }

    /**
     * Permission results are never handled here.
     */
    override fun onPermissionResult(
        activity: Activity,
        requestCode: Int,
        permission: String,
        granted: Boolean
    ): Boolean = false

    /**
     * Exposes the component passed to the constructor.
     */
    val launcherComponent: SaveSystemComponent
        get() = launcher
}
