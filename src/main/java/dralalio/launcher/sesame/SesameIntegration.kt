/*
 * Connects the launcher to the Sesame app through SesameFrontend. It decides this from whether the
 * Sesame package is installed, whether the purchase state has Pro unlocked, and two stored flags:
 * permission seen and promotion dismissed. Package events and purchase changes re-run
 * updateConnection, which initializes or disconnects SesameFrontend. They also refresh both
 * prompts through host.sesameManager, passing this object so that accepts and resolve supply
 * visibility and content. Most query and launch methods return empty lists, null or nothing unless
 * the integration is requested, SesameFrontend has reported onConnect, and Pro is unlocked. The
 * explanation dialog writes the flags and calls setIntegrationEnabled, whose outcome arrives later
 * through a callback.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import app.launcher.AnswerButton
import app.launcher.ErrorReporter
import app.launcher.ItemChangeBatch
import app.launcher.HomeAction
import app.launcher.PromptKind
import app.launcher.PurchaseCallbacks
import app.launcher.PurchaseModel
import app.launcher.ShortcutInfoWrapper
import app.launcher.ShortcutItem
import app.launcher.toActionIds

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ComponentBinder
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SesameIntegration(private val host: SaveSystemComponent, appComponent: ComponentBinder) :
    SesameInitOnComplete, PurchaseModel.PurchaseListener, PurchaseCallbacks
{
    // Tracks the Sesame package. On install, both stored flags are cleared first, so a reinstall
    // offers the permission prompt and promotion again. The connection and prompts are then
    // recomputed from the cleared values.
    private val edgeApp = object : AppComponent.PackageEntry(SESAME_EDGE_PACKAGE) {
        override fun onPackageInstalled() {
            super.onPackageInstalled()
            if (isPermissionSeen)
                setPermissionSeen(false)
            if (isPromotionDismissed)
                setPromotionDismissed(false)
            updateConnection()
            showPromotionDialog()
            showPermissionPrompt()
        }

        // A package change keeps the stored flags and only re-evaluates the connection and both
        // prompts.
        override fun onPackageChanged() {
            super.onPackageChanged()
            updateConnection()
            showPromotionDialog()
            showPermissionPrompt()
        }
    }

    // Runs after edgeApp is initialized, because Kotlin runs property initializers and init blocks
    // in declaration order.
    init {
        host.purchaseModel.addPurchaseListener(this, false)
        appComponent.addReleasable(edgeApp)
    }

    // Set only by the SesameFrontend callbacks, whereas integrationActive records the last state
    // requested in setSesameActive. Just after init, the integration is active but not yet
    // connected.
    private var connected = false
    private var integrationActive = false

    // All three must hold. Between SesameFrontend.init and onConnect this is false, so the query
    // methods return empty results.
    private val isIntegrationAvailable: Boolean; get() =
        integrationActive && connected && host.purchaseModel.getState().isProUnlocked
    private val isSesameInstalled: Boolean
        get() = edgeApp.isInstalled

    // Once Pro is unlocked the bar hides whatever the dismissal flag says, and uninstalling Sesame
    // hides it too.
    val isBottomBarShowing: Boolean; get() =
        isSesameInstalled && !isPromotionDismissed && !host.purchaseModel.getState().isProUnlocked

    private val prefs; get() = host.preferences
    private val isPermissionSeen; get() = prefs.getBoolean(KEY_SESAME_PERMISSION_SEEN, false)
    private val isPromotionDismissed; get() = prefs.getBoolean(KEY_SESAME_PROMOTION_DISMISSED, false)

    // The connection is wanted only when all three conditions hold. For example, installed with
    // Pro but with the permission never accepted gives false, so SesameFrontend is not
    // initialized.
    fun updateConnection() {
        setSesameActive(isSesameInstalled && host.purchaseModel.getState().isProUnlocked && isPermissionSeen)
    }

    /** Connects to or disconnects from Sesame when the requested state changes. */
    private fun setSesameActive(active: Boolean) {
        // Does nothing on unsupported devices, where integrationActive stays false and every
        // availability check fails, and when the requested state already matches. Because the flag
        // is set before init, repeated calls do not initialize twice.
        if (DeviceState.isSesameSupported && active != integrationActive) {
            integrationActive = active
            if (active)
                SesameFrontend.init(host.context, this)
            else
                SesameFrontend.disconnect(host.context)
        }
    }

    // Called by SesameFrontend after init; onDisconnect clears the flag again.
    override fun onConnect() {
        connected = true
    }

    override fun onDisconnect() {
        connected = false
    }

    /** Refreshes the promotion prompt. */
    fun showPromotionDialog() {
        host.sesameManager.refresh(PromptKind.SESAME_PRO_PROMOTION, this)
    }

    /** Permanently hides the promotion prompt. */
    fun dismissPromotion() {
        // The flag is written before the refresh so that accepts sees isBottomBarShowing as false.
        setPromotionDismissed(true)
        showPromotionDialog()
    }

    fun shouldShowPermissionPrompt(): Boolean =
        isSesameInstalled && !isPermissionSeen && host.purchaseModel.getState().isProUnlocked

    fun showPermissionPrompt() {
        host.sesameManager.refresh(PromptKind.SESAME_PERMISSION_PROMPT, this)
    }

    fun acceptPermissionPrompt() {
        // Stores the flag before refreshing so that shouldShowPermissionPrompt now returns false;
        // it does not call updateConnection itself.
        setPermissionSeen(true)
        showPermissionPrompt()
    }

    // The result tells the preference whether to take the new value. If Sesame is missing or Pro
    // is locked, the help page opens and the result is !value: turning on gives false, so the
    // switch stays off, while turning off gives true.
    fun setIntegrationEnabled(value: Boolean, screenRef: WeakReference<TwoStatePreference>?): Boolean {
        val state = host.purchaseModel.getState();
        if (!isSesameInstalled || !state.isProUnlocked) {
            WebLinkOpener.openUrl(host.context, "https://help.example/article/sesame-integration")
            return !value
        }

        // Includes the state reported by SesameFrontend, so this compares against Sesame's own
        // setting, not just the local flag.
        val isActive = isIntegrationActive
        if (isActive == value)
            return true
        // The result is delivered asynchronously, so this returns false now and the screen is
        // refreshed from the callback instead. A disabled result leaves the stored flags and
        // connection untouched, and the screen is refreshed either way.
        SesameFrontend.setIntegrationState(host.context, value, object: IntegrationOnComplete {
            // On success the permission counts as seen, the prompt is refreshed, and
            // updateConnection may now initialize SesameFrontend because all three of its
            // conditions can hold.
            override fun onComplete(enabled: Boolean) {
                if (enabled) {
                    setPermissionSeen(true)
                    showPermissionPrompt()
                    updateConnection()
                }
                // The screen is held weakly, so a closed settings screen is skipped. Its checked
                // state is re-read from isIntegrationActive rather than taken from enabled.
                screenRef?.get()?.let { screen ->
                    screen.checked = isIntegrationActive
                    screen.requestRebind()
                }
            }
        })
        return false
    }

    /** Returns whether Sesame reports the integration as enabled. */
    val isIntegrationEnabled: Boolean get() =
        isIntegrationAvailable && SesameFrontend.getIntegrationState(host.context)

    /** Returns shortcuts of recently used apps. */
    fun getRecentShortcuts(): List<SesameShortcut> = if (isIntegrationAvailable) {
        SesameFrontend.getRecentAppShortcuts(null, true, 3)
    } else listOf()

    fun getRecentAppIds(): List<Int> {
        if (!isIntegrationAvailable) {
            return listOf()
        }

        // Each recent entry is mapped to a local app id for the current user. Entries with no
        // component name, an unparsable name or no matching row are dropped, so fewer than four
        // ids may come back.
        val recentShortcuts = SesameFrontend.getRecentApps(4)
        val userSerial = host.users.let { it.serialOf(it.currentUser) }
        return recentShortcuts.map { shortcut ->
            var appId: Int? = null
            shortcut.componentName?.let { componentName ->
                ComponentName.unflattenFromString(componentName)?.let { component ->
                    appId = host.dataBase.appDao.findIdByKey(component.packageName, component.className, userSerial)
                }
            }
            appId
        }.filterNotNull()
    }

    /** Returns recent shortcuts for the provided component. */
    fun getComponentShortcuts(name: ComponentName): List<SesameShortcut> =
        if (isIntegrationAvailable) {
            SesameFrontend.getRecentComponentShortcuts(name, true, 8)
        } else listOf()

    /** Returns a larger list of recent app shortcuts. */
    val allShortcuts: List<SesameShortcut> get() =
        if (isIntegrationAvailable) {
            SesameFrontend.getRecentAppShortcuts(null, true, 512)
        } else listOf()

    /** Searches Sesame for the provided query. */
    fun search(query: String, complete: SuggestOnComplete): SearchResults? =
        if (isIntegrationAvailable) {
            SesameFrontend.search(query, 0, 8, true, complete, 4)
        } else null

    /** Launches the actions attached to the provided shortcut. */
    fun runShortcut(shortcut: SesameShortcut) {
        if (!isIntegrationAvailable)
            return
        val context = host.context
        if (!SesameFrontend.runAction(context, shortcut.actions.toActionIds()))
            ErrorReporter.showRunError(context)
    }

    /** Launches a provided intent, adding in any auth tokens as required. */
    fun launchIntent(intent: Intent) {
        if (!isIntegrationAvailable)
            return

        val context = host.context
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    /** The status of the Sesame integration */
    val isIntegrationActive: Boolean get() =
        integrationActive && host.purchaseModel.getState().isProUnlocked && SesameFrontend.getIntegrationState(host.context)

    /** Returns a platform shortcut for the provided shortcut entity */
    fun createShortcut(callback: LauncherAppsCallback, shortcut: SesameShortcut): ShortcutItem? =
        if (SdkLevels.hasApi25) {
            SesameFrontend.getShortcutInfo(host.context, shortcut)?.let {
                ShortcutInfoWrapper(host, callback, it)
            }
        } else null

    /** Drops the launcher's pinned copy of a Sesame shortcut (the row pinning stored for it). */
    fun removeShortcut(shortcut: SesameShortcut) {
        // The database lookup and delete run on the IO dispatcher. The finished batch is returned
        // from withContext and dispatched back in the host's coroutine. When no row matches, an
        // empty batch is still dispatched.
        host.launch {
            withContext(Dispatchers.IO) {
                val batch = ItemChangeBatch(host)
                val table = host.dataBase.shortcutTable()
                val user = host.users.let { it.serialOf(it.currentUser) }
                table.findIdFor(shortcut.packageName, shortcut.id, user)?.let {
                    table.delete(it)
                    batch.remove(ItemInfoId(it, 2))
                }
                batch
            }.dispatch()
        }
    }

    /** Returns an intent for configuring an app. */
    fun getAppConfigIntent(key: PackageUserKey): Intent? {
        // Only the main profile gets a config intent; a key without a user is treated as the
        // current user.
        if (!isIntegrationAvailable)
            return null
        val scope = host.users
        return if (scope.isMainProfile(key.user ?: scope.currentUser))
            SesameFrontend.createAppConfigIntent(key.packageName) else null
    }

    // Both setters write a single key; the isPermissionSeen and isPromotionDismissed getters
    // re-read prefs on every access rather than caching.
    private fun setPermissionSeen(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(KEY_SESAME_PERMISSION_SEEN, value)
        editor.apply()
    }

    private fun setPromotionDismissed(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(KEY_SESAME_PROMOTION_DISMISSED, value)
        editor.apply()
    }

    // A purchase change can flip the Pro condition used by both prompts and by updateConnection,
    // so all three are re-evaluated.
    override fun onPurchaseStatusChanged(status: PurchaseModel.PurchaseStatus) {
        showPermissionPrompt()
        showPromotionDialog()
        updateConnection()
    }

    // Builds the prompt shown by sesameManager: only the title differs between the two kinds, and
    // any other kind throws. The button opens the explanation dialog.
    override fun resolve(context: AnswerButton.AnswerButtonContext): AnswerButton {
        val kind = context.settings.promptKind
        val title = when (kind) {
            PromptKind.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
            PromptKind.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
            else -> throw SwitchCaseException(kind)
        }
        return AnswerButton(
            context,
            title,
            buttonRes = R.string.button_more,
            iconRes = R.drawable.ic_outline_sesame_24dp
        ) { _, _ ->
            showIntegrationExplanation(context.host)
        }
    }

    // Decides whether each prompt is visible; kinds other than the two Sesame prompts throw.
    override fun accepts(kind: PromptKind): Boolean = when (kind) {
        PromptKind.SESAME_PERMISSION_PROMPT -> shouldShowPermissionPrompt()
        PromptKind.SESAME_PRO_PROMOTION -> isBottomBarShowing
        else -> throw SwitchCaseException(kind)
    }

    // Builds one dialog whose content depends on Pro. Pro users see the permission and home-press
    // notes and can enable the integration; other users are offered the upgrade instead.
    fun showIntegrationExplanation(core: LauncherCore) {

        val context = core.context
        val isProUnlocked = host.purchaseModel.getState().isProUnlocked

        val textDescription = context.getText(R.string.sesame_integration_explanation)
        val linkSpan = LearnMoreSpan(context)
        val description = SpannableStringBuilder().apply {
            append(textDescription)
            append('\n')
            // Flags 0 here means the span covers only the appended learn-more text.
            append(context.getText(R.string.button_learn_more), linkSpan, 0)
            if (isProUnlocked) {
                append('\n')
                append(context.getText(R.string.sesame_integration_permission))
                append('\n')
                append(context.getText(R.string.sesame_integration_press_home_enabled))
            }
        }

        val item =
            if (isProUnlocked) {
                ConfigurableDialogItem(core) {
                    setTitle(R.string.pref_sesame_integration)
                    setMessage(description, true)
                    setBackground(R.drawable.sesame_x_niagara)
                    // Turns the home search preference on before requesting the integration. A
                    // null screen reference means the asynchronous result only updates the flags
                    // and connection.
                    setPositiveButton(R.string.sesame_integration_enable) { _, _ ->
                        // Forcefully enable the app search feature.
                        val prefs = core.preferences
                        val editor = prefs.edit()
                        editor.putBoolean(KEY_HOME_SEARCH, true)
                        editor.apply()
                        setIntegrationEnabled(true, null)
                    }
                    // Dismissing here marks the permission as seen, which hides the permission
                    // prompt without enabling anything.
                    setNeutral(R.string.button_dismiss) { _, _ ->
                        acceptPermissionPrompt()
                    }
                }
            } else {
                ConfigurableDialogItem(core) {
                    setTitle(context.getString(R.string.purchase_pro_required))
                    setMessage(description, true)
                    setBackground(R.drawable.sesame_x_niagara)
                    setPositiveButton(R.string.sub_button) { _, _ ->
                        core.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                    }
                    // Dismissing without Pro permanently hides the promotion until the package is
                    // reinstalled.
                    setNeutral(R.string.button_dismiss) { _, _ ->
                        dismissPromotion()
                    }
                }
            }
        core.dialogManager.show(item)
    }

    // Opens the same help page as setIntegrationEnabled and draws the link underlined in the
    // launcher's mid blue.
    private class LearnMoreSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) =
            WebLinkOpener.openUrl(context, "https://help.example/article/sesame-integration")
        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            ds.isUnderlineText = true
        }
    }

    companion object {
        /**
         * The package watched by edgeApp; the key constants name the entries stored in
         * host.preferences.
         */
        private const val SESAME_EDGE_PACKAGE = "ninja.sesame.app.edge"
        private const val KEY_SESAME_PERMISSION_SEEN = "dralalio.launcher.key.SESAME_PERMISSION_SEEN"
        private const val KEY_SESAME_PROMOTION_DISMISSED = "dralalio.launcher.key.SESAME_PROMOTION_DISMISSED"
        private const val KEY_HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
    }
}
