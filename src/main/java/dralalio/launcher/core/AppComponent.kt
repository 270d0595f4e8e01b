/*
 * Builds the launcher's shared services from one LauncherDependencies bundle and serves as their
 * coroutine scope and shutdown point. Properties are created in declaration order, so each may use
 * those above it, and subclasses add theirs only after this class is built. Registered releasables
 * are terminated in order before the database closes.
 */
package dralalio.launcher.core

import app.launcher.DialogCallbacks
import app.launcher.EventLogger
import app.launcher.HomeActionDispatcher
import app.launcher.SesameManagerHolder
import app.launcher.UserHelper
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.imported.ClockPresenter
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.GroupSimilarLettersPref
import dralalio.launcher.util.PermissionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import kotlin.coroutines.CoroutineContext
import dralalio.launcher.core.ImportComponent

open class AppComponent(mw: LauncherCore.LauncherDependencies) : CoroutineScope, Terminable {
    private val scopeHolder: ScopeHolder = ScopeHolder()
    private val releasables = mutableListOf<Terminable>()

    fun addReleasable(terminable: Terminable) {
        releasables.add(terminable)
    }

    /** Screens that follow the feeds (favorites, most used, blacklist, ...). */
    private val feedListeners = java.util.concurrent.CopyOnWriteArrayList<app.launcher.ItemBase>()

    /**
     * Returns the live list, but iterating it sees a snapshot, so listeners may add or remove
     * themselves meanwhile.
     */
    fun getFeedListeners(): List<app.launcher.ItemBase> = feedListeners

    fun addFeedListener(listener: app.launcher.ItemBase) {
        // addIfAbsent keeps each listener at most once; removing an absent one does nothing.
        feedListeners.addIfAbsent(listener)
    }

    fun removeFeedListener(listener: app.launcher.ItemBase) {
        feedListeners.remove(listener)
    }

    val dataBase = mw.database
    val context = mw.context
    val preferences = mw.sharedPreferences
    val remoteConfigWrapper = mw.remoteConfigWrapper
    val groupSimilarLettersPref = GroupSimilarLettersPref(preferences)
    val threadUtils = OkHttpClient()
    /**
     * Unknown keys are skipped, lenient input such as unquoted strings is accepted, defaults are
     * written out, and null or unknown enum values for non-null fields fall back to defaults.
     */
    val dispatcher = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
    }
    /**
     * Gets this before construction ends, so fields declared below and in subclasses are still
     * unset then.
     */
    val dialogs = DialogCallbacks(context, this)
    val eventBus = HomeActionDispatcher()
    val permissionManager = PermissionManager(context, eventBus)
    val sesameManager = SesameManagerHolder(eventBus)
    val dialogManager = DialogManager()
    val analytics = EventLogger(context, preferences)
    val layoutCalculator = FavoritesLayoutCalculator(context, preferences)
    val users = UserHelper.getInstance(context)
    val iconManager = IconLoader(context, preferences, users, dataBase)
    val clockPresenter = ClockPresenter(this)

    /**
     * The supervisor job lets one child coroutine fail without cancelling the others; each call
     * rebuilds the context over the same job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scopeHolder.scope

    // Terminates all registered releasables first, then the database.
    override fun terminate() {
        for (terminable in releasables) terminable.terminate()
        dataBase.close()
    }

    /**
     * Watches one package: ComponentBinder.addReleasable registers it and keeps isInstalled and the
     * callbacks in step with the package's install state.
     */
    open class PackageEntry(val packageName: String) {
        var isInstalled = false
            internal set

        open fun onPackageInstalled() {
            isInstalled = true
        }

        open fun onPackageChanged() {
            isInstalled = true
        }

        open fun onPackageRemoved() {
            isInstalled = false
        }
    }
}
