// Stand-in for the Sesame app's bridge library (ninja.sesame.lib.bridge.v1), which no registry
// serves. It answers as the real bridge does while the Sesame app is not installed: no link and
// no integration. When a package named ninja.sesame.app.edge is installed (a test installs it),
// it links up and serves the shortcuts that the test registered with register().
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

object SesameFrontend {
    const val SESAME_PACKAGE = "ninja.sesame.app.edge"
    const val EXTRA_AUTH_PACKAGE = "ninja.sesame.lib.bridge.v1.AUTH_PACKAGE"

    private val registered = CopyOnWriteArrayList<SesameShortcut>()
    private var listener: SesameInitOnComplete? = null
    private var connected = false
    private var integrationEnabled = false
    private var dialogLayout = 0
    private var positiveId = 0
    private var negativeId = 0

    /** Shortcuts that the Sesame app would know (tests register them). */
    fun register(shortcut: SesameShortcut) {
        registered.add(shortcut)
    }

    private fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(SESAME_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // Sesame answers queries only while linked.
    private fun known(): List<SesameShortcut> = if (connected) registered else emptyList()

    fun init(context: Context, callback: SesameInitOnComplete) {
        listener = callback
        connected = isInstalled(context)
        if (connected) callback.onConnect() else callback.onDisconnect()
    }

    fun disconnect(context: Context) {
        connected = false
        listener?.onDisconnect()
        listener = null
    }

    fun getIntegrationState(context: Context): Boolean = connected && integrationEnabled

    /** The change holds only while the Sesame app is there to grant it. */
    fun setIntegrationState(context: Context, enabled: Boolean, callback: IntegrationOnComplete?) {
        integrationEnabled = enabled && isInstalled(context)
        callback?.onComplete(integrationEnabled)
    }

    fun getRecentAppShortcuts(packageName: String?, includeApps: Boolean, limit: Int): List<SesameShortcut> =
        known().filter { (packageName == null || it.packageName == packageName) && (includeApps || it.componentName == null) }
            .take(limit)

    fun getRecentApps(limit: Int): List<SesameShortcut> = known().filter { it.componentName != null }.take(limit)

    fun getRecentComponentShortcuts(component: ComponentName, includeApps: Boolean, limit: Int): List<SesameShortcut> =
        getRecentAppShortcuts(component.packageName, includeApps, limit)

    /** Shortcuts whose label holds the query; the first suggestLimit of them go to the callback. */
    fun search(query: String, offset: Int, limit: Int, includeApps: Boolean, complete: SuggestOnComplete, suggestLimit: Int): SearchResults {
        val matches = known().filter { (includeApps || it.componentName == null) && it.plainLabel.contains(query, ignoreCase = true) }
        complete.onComplete(matches.take(suggestLimit))
        return SearchResults(query, matches.drop(offset).take(limit))
    }

    /** Starts the actions with the given ids; false when none is known or one cannot start. */
    fun runAction(context: Context, actionIds: List<String>): Boolean {
        val actions = known().flatMap { it.actions }.filter { it.id in actionIds }
        if (actions.isEmpty()) return false
        return try {
            for (action in actions) context.startActivity(Intent(action.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** Marks the intent as sent by this app, as Sesame's receivers require. */
    fun addPackageAuth(context: Context, intent: Intent) {
        intent.putExtra(EXTRA_AUTH_PACKAGE, context.packageName)
    }

    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? {
        if (shortcut.actions.isEmpty()) return null
        val intents = shortcut.actions.map { Intent(it.intent).setAction(it.intent.action ?: Intent.ACTION_VIEW) }
        return ShortcutInfo.Builder(context, shortcut.id)
            .setShortLabel(shortcut.plainLabel)
            .setIntents(intents.toTypedArray())
            .build()
    }

    /** Sesame's screen that edits its settings for one app. */
    fun createAppConfigIntent(packageName: String): Intent =
        Intent("ninja.sesame.app.action.EDIT_APP_CONFIG").setPackage(SESAME_PACKAGE).putExtra("packageName", packageName)

    fun setIntegrationDialog(context: Context, layout: Int, positiveButtonId: Int, negativeButtonId: Int) {
        dialogLayout = layout
        positiveId = positiveButtonId
        negativeId = negativeButtonId
    }

    /** The confirmation set with setIntegrationDialog; its positive button asks for the integration. */
    fun showIntegrationDialog(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.setContentView(dialogLayout)
        dialog.findViewById<View>(positiveId)?.setOnClickListener {
            setIntegrationState(activity, true, null)
            dialog.dismiss()
        }
        dialog.findViewById<View>(negativeId)?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
