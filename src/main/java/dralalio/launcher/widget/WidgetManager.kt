/*
 * Runs the flow that adds an app widget to a feed slot. requestCreateWidget either binds a new id
 * at once or stores a PendingRequest. continuePendingRequest opens the bind screen, the configure
 * screen or a replace dialog for that request, and onActivityResult moves it on or ends it,
 * releasing ids that did not become a placed widget. One pendingRequest field holds the flow in
 * progress, so each step reads it and clears it. completeAddWidget puts the built item into the
 * widget node, whose replace callback cleans up the item it displaced; createWidgetView turns
 * stored items into host views and remembers the tile for resize and refresh posts.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog

import app.launcher.ErrorReporter
import app.launcher.FeedNode
import app.launcher.HomeAction
import app.launcher.HomeActionDispatcher
import common.ItemCreator
import app.launcher.ItemInfo
import app.launcher.WidgetResizer as WidgetItemInfo
import common.WidgetSlotNode

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.LauncherWidgetHostView
import dralalio.launcher.imported.WidgetHost
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.savesystem.WidgetRepository
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError as showMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself in init as a replace listener on the feed's widget node and as an activity
 * listener on the event bus, so widget results and slot replacements reach it.
 */
open class WidgetManager(private val container: LauncherCore) : WidgetSlotNode.ReplaceListener, HomeActionDispatcher.ActivityListener {

	companion object {

		/**
		 * onActivityResult matches results by these codes; the create code only selects the
		 * replace dialog and is never passed to startActivityForResult here.
		 */
		private const val REQUEST_PICK_APPWIDGET = 5397
		private const val REQUEST_BIND_APPWIDGET = 5398
		private const val REQUEST_RECONFIGURE_APPWIDGET = 5401
		private const val REQUEST_CREATE_APPWIDGET = 5399

		/**
		 * Returns InstalledWidgetProviders when SdkLevels.hasApi22 is true, and the base class
		 * otherwise; getProviders is open so that subclass can supply providers differently.
		 */
		fun create(launcherCore: LauncherCore): WidgetManager {
			return when {
				SdkLevels.hasApi22 -> InstalledWidgetProviders(launcherCore)
				else -> WidgetManager(launcherCore)
			}
		}

	}

	abstract class Request(val requestCode: Int, val state: FeedNode)

	/**
	 * The constructor without an id sets appWidgetId to -1, which removeWidgetId ignores;
	 * requestCreateWidget uses it for the replace confirmation, before any id is allocated.
	 */
	class PendingRequest : Request {

		val info: AppWidgetProviderInfo
		val callback: ConfigureCallback?
		val appWidgetId: Int
		val isConfigurable: Boolean

		constructor(requestCode: Int, appWidgetId: Int, info: AppWidgetProviderInfo, callback: ConfigureCallback?, configurable: Boolean, state: FeedNode) : super(requestCode, state) {
			this.appWidgetId = appWidgetId
			this.info = info
			this.callback = callback
			this.isConfigurable = configurable
		}

		constructor(requestCode: Int, info: AppWidgetProviderInfo, callback: ConfigureCallback?, configurable: Boolean, state: FeedNode) : super(requestCode, state) {
			this.appWidgetId = -1
			this.info = info
			this.callback = callback
			this.isConfigurable = configurable
		}

	}

	/**
	 * When isActive is false, both requestCreateWidget and completeAddWidget stop before doing
	 * work; onResult runs only after the item is placed and the screen is refreshed.
	 */
	interface ConfigureCallback {
		fun onResult(appWidgetId: Int)
		val isActive: Boolean
	}

	private val context = container.context
	private val userProfiles = container.users
	protected val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
	private val widgetHost = WidgetHost(container)
	/**
	 * Only one flow is tracked at a time; a new request overwrites any older one and logs that it
	 * did.
	 */
	private var pendingRequest: Request? = null
	/** The tile that shows the home widget, kept weakly for relayouts while it is resized. */
	private var widgetTile: java.lang.ref.WeakReference<WidgetTileBinder>? = null

	init {
		container.feed.widgetNode.addReplaceListener(this)
		container.eventBus.addActivityListener(this)
	}

	private fun completeAddWidget(appWidgetId: Int, info: AppWidgetProviderInfo, callback: ConfigureCallback?) {
		// Throws IllegalArgumentException for -1, so an id must already be allocated and bound.
		require(appWidgetId != -1) { "id invalid" }
		if (callback?.isActive == false) return
		val scope = container.feed.widgetNode
		// The repository call runs on the IO dispatcher, and the node update runs after it. An
		// EntityException is shown to the user, and the callback is then not called.
		container.launch {
			try {
				val widgetInfo = withContext(Dispatchers.IO) {
					WidgetRepository.createWidgetItem(container, ItemCreator(container), info, appWidgetId)
				}
				scope.replaceWidget(widgetInfo)
				container.screenController.refresh()
				callback?.onResult(appWidgetId)
			} catch (e: EntityException) {
				e.showMessage(context)
			}
		}
	}

	/**
	 * Catches any exception from the host, shows a toast and returns false so the caller can
	 * release the id; true only means the configure screen was started.
	 */
	private fun startConfigureActivity(activity: Activity, appWidgetId: Int, requestCode: Int): Boolean {
		return try {
			widgetHost.startAppWidgetConfigureActivityForResult(activity, appWidgetId, 0, requestCode, null)
			true
		} catch (e: Exception) {
			Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
			false
		}
	}

	/**
	 * Example: with allowReplace true and an occupied node, only a no-id create request is stored.
	 * Otherwise an id is allocated and bound if allowed. If that bind works and no configure
	 * screen is wanted or present, the widget is added at once. If it works and a configure screen
	 * is wanted, the request uses the pick code; if the bind is refused, it uses the bind code.
	 */
	fun requestCreateWidget(info: AppWidgetProviderInfo, activity: Activity?=null, configure: Boolean = true, allowReplace: Boolean = true, callback: ConfigureCallback?=null, options: Bundle? = null, node: FeedNode = container.feed.widgetNode) {
		if (pendingRequest != null) {
			ErrorReporter.logException(RuntimeException("old pending request got thrown away"))
		}
		if (callback?.isActive == false) {
			return
		}
		val occupied = node.isOccupied
		val r: PendingRequest
		if (allowReplace && occupied) {
			r = PendingRequest(
					REQUEST_CREATE_APPWIDGET,
					info,
					callback,
					configure,
					node
			)
		}
		else {
			val provider = info.provider
			val appWidgetId = widgetHost.allocateAppWidgetId()
			val requestCode: Int
			if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider, options)) {
				// was allowed to bind directly
				if (!configure || info.configure == null) {
					completeAddWidget(appWidgetId, info, callback)
					// Returns before pendingRequest is set, because nothing is left to continue.
					return
				}
				// go to configure activity
				requestCode = REQUEST_PICK_APPWIDGET
			}
			else {
				requestCode = REQUEST_BIND_APPWIDGET
			}
			r = PendingRequest(
					requestCode,
					appWidgetId,
					info,
					callback,
					configure,
					node
			)
		}
		pendingRequest = r
		if (activity != null) {
			continuePendingRequest(activity)
		}
		else {
			// Without an Activity the request waits, and the queued action is meant to lead to
			// continuePendingRequest later.
			container.eventBus.queueAction(HomeAction.CREATE_OR_UPDATE_WIDGET)
		}
	}

	fun removeWidgetId(id: Int) {
		if (id != -1) {
			widgetHost.deleteAppWidgetId(id)
		}
	}

	/**
	 * Only the displaced item is cleaned up, in a coroutine, because removal touches the database;
	 * a null old item or the new item needs nothing.
	 */
	override fun onReplaced(index: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
		container.launch {
			if (oldItem != null) {
				removeFeedDependentItemInfo(oldItem)
			}
		}
	}

	override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
		if (requestCode == REQUEST_RECONFIGURE_APPWIDGET) {
			pendingRequest = null
			return true
		}
		// Codes that are not ours return false, leaving them to other listeners.
		if (requestCode != REQUEST_PICK_APPWIDGET && requestCode != REQUEST_BIND_APPWIDGET) {
			return false
		}
		val request = pendingRequest
		if (request != null) {
			// Cleared before dispatch; the bind-then-configure path sets it again.
			pendingRequest = null
			if (request !is PendingRequest) {
				throw SwitchCaseException(request.toString())
			}
			// A cancelled bind or configure screen adds nothing; the ids are released below.
			if (resultCode == Activity.RESULT_OK) when (requestCode) {
				REQUEST_PICK_APPWIDGET, REQUEST_BIND_APPWIDGET -> {
					// A successful bind for a configurable provider moves on to the configure
					// screen with the same id instead of adding the widget now.
					if (requestCode == REQUEST_BIND_APPWIDGET && request.info.configure != null && request.isConfigurable) {
						// binding is done, let the widget be configured next
						pendingRequest = PendingRequest(REQUEST_PICK_APPWIDGET, request.appWidgetId, request.info, request.callback, request.isConfigurable, request.state)
						continuePendingRequest(activity)
					}
					else {
						completeAddWidget(request.appWidgetId, request.info, request.callback)
					}
				}
			}
			// Reads the id the screen returned, or -1 if there is no data or no extra.
			val resultAppWidgetId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
			// The id is kept only if the screen returned that same id with RESULT_OK and the
			// callback is not inactive.
			if (resultAppWidgetId != -1
					&& request.appWidgetId == resultAppWidgetId
					&& resultCode == Activity.RESULT_OK
					&& request.callback?.isActive != false) {
				return true
			}
			removeWidgetId(request.appWidgetId)
			// also delete the returned id if it differs
			if (request.appWidgetId != resultAppWidgetId) {
				// Deleting the returned id as well keeps a different id that came back from
				// leaking.
				removeWidgetId(resultAppWidgetId)
			}
			return true
		}
		return false
	}

	/**
	 * Permission results are never handled here.
	 */
	override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
		return false
	}

	fun continuePendingRequest(activity: Activity) {
		val request = pendingRequest
		if (request != null) {
			if (request !is PendingRequest) {
				throw SwitchCaseException(request.toString())
			}
			when (request.requestCode) {
				REQUEST_PICK_APPWIDGET -> {
					// check throws IllegalStateException if the request was made with configure
					// set to false.
					check(request.isConfigurable) { "widget configuration not allowed" }
					// If the configure screen cannot start, the request is dropped and its id
					// released.
					if (!startConfigureActivity(activity, request.appWidgetId, request.requestCode)) {
						pendingRequest = null
						removeWidgetId(request.appWidgetId)
					}
				}
				REQUEST_BIND_APPWIDGET -> {
					val info = request.info
					// ask the user for permission to bind the chosen widget
					val bindIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, request.appWidgetId)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
					try {
						// The answer comes back through onActivityResult with the bind code.
						activity.startActivityForResult(bindIntent, REQUEST_BIND_APPWIDGET)
					} catch (e: ActivityNotFoundException) {
						ErrorReporter.handleException(context, e)
						pendingRequest = null
					}
				}
				REQUEST_CREATE_APPWIDGET -> {
					// Cleared first because the positive button calls requestCreateWidget again,
					// which would otherwise log a discarded request. That call passes allowReplace
					// false, so it allocates and binds even though the slot is occupied; the
					// negative button does nothing.
					pendingRequest = null
					MaterialDialog(activity)
							.title(R.string.dialog_widgets_favorites_replace_title)
							.message(R.string.dialog_widgets_favorites_replace_text)
							.positiveButton(R.string.dialog_widgets_favorites_replace_positive) {
								requestCreateWidget(request.info, activity, request.isConfigurable, false, request.callback)
							}
							.negativeButton(R.string.dialog_widgets_favorites_replace_negative)
							.show()
				}
				REQUEST_RECONFIGURE_APPWIDGET -> {
					check(request.isConfigurable) { "widget configuration not allowed" }
					// Cleared right away; onActivityResult recognizes the reconfigure code by
					// itself.
					startConfigureActivity(activity, request.appWidgetId, request.requestCode)
					pendingRequest = null
				}
				else -> throw SwitchCaseException(request.requestCode)
			}
		}
	}

	fun startListening() {
		widgetHost.startListening()
	}

	/**
	 * With a null key, gathers the providers of every user profile; with a key, copies that
	 * profile's list into an ArrayList and removes providers from other packages.
	 */
	protected open fun getProviders(pkg: PackageUserKey?): List<AppWidgetProviderInfo> {
            if (pkg == null) {
		        // all providers
				val providers = ArrayList<AppWidgetProviderInfo>()
		        for (it in container.users.userProfiles) {
		            providers.addAll(appWidgetManager.getInstalledProvidersForProfile(it))
		        }
		        return providers
		    }
		    else {
				val providers = ArrayList(appWidgetManager.getInstalledProvidersForProfile(pkg.user))
				val iter = providers.iterator()
				while (iter.hasNext()) {
					val p = iter.next()
					if (p.provider.packageName != pkg.packageName) {
						iter.remove()
					}
				}
		        return providers
			}
        }

	/**
	 * The label depends on whether the widget slot already holds an item.
	 */
	fun getAddLabelRes(): Int
			= if (container.feed.widgetNode.isOccupied) R.string.pref_custom_widget_replace else R.string.pref_custom_widget_add

	fun addHostListener(listener: WidgetHost.HostListener) {
		widgetHost.addListener(listener)
	}

	/**
	 * Returns null in safe mode. It also returns null when the item has no provider; in that case
	 * the item's removal is posted to the tile's view so it runs after this call.
	 */
	fun createWidgetView(item: WidgetItemInfo, holder: WidgetTileBinder): LauncherWidgetHostView? {
		if (container.context.packageManager.isSafeMode) {
			return null
		}
        // Flag 2 gives no info; flag 1 looks the provider up by component; otherwise it is asked
        // for by the stored widget id.
        val info = when {
			item.hasFlag(2) -> null
			item.hasFlag(1) -> findProviderInfo(item.componentKey)
			else -> appWidgetManager.getAppWidgetInfo(item.widgetId)
		}
		if (!item.hasFlag(2) && !item.hasNoFlags()) {
			// The custom widget can't re-bound
			if (info != null) {
				if (item.hasFlag(1)) {
					// Flag 16 is set as soon as an id is allocated, so later calls do not allocate
					// again.
					if (!item.hasFlag(16)) {
						item.widgetId = widgetHost.allocateAppWidgetId()
						val configure = item.hasFlag(32)
						item.flags = 16 or item.flags
						// Options come from the launch intent's extras only when flag 32 is set.
						val optionsBundle = if (configure && item.launchIntent != null)
							item.launchIntent!!.extras
						else
							null
						val cKey = item.componentKey
						val bound = appWidgetManager.bindAppWidgetIdIfAllowed(item.widgetId, cKey.user, cKey.component, optionsBundle)
						item.launchIntent = null
						item.setFlag(32, false)
						// Example: flags 1|32 become 49. If the bind works, the flags clear to 0
						// and a real view is made below. If it is refused, the flags are 17 after
						// flag 32 is cleared, and a placeholder is shown.
						if (bound) {
							item.clearFlags()
							if (info.configure != null && !configure) {
								item.setFlag(4, true)
							}
						}
					}
				}
				else {
					// Flag 4 is dropped when the provider has no configure activity.
					if (item.hasFlag(4) && info.configure == null) {
						item.clearFlags()
					}
				}
			}
			else {
				val message = "Removing restored widget: id=${item.widgetId} belongs to component ${item.componentKey}, as the provider is null"
				ErrorReporter.logException(RuntimeException(message))
				holder.itemView.post({ container.feed.removeItem(item) })
				return null
			}
		}
		val view: LauncherWidgetHostView
		// Only items with no flags left get a real host view; the host may still return null.
		if (item.hasNoFlags()) {
			if (info == null) {
				holder.itemView.post({ container.feed.removeItem(item) })
				return null
			}
			item.applyProviderInfo(info)
			view = widgetHost.createWidgetView(context, item.widgetId, info) ?: return null
		} else {
			// not ready yet, show a placeholder view
			view = RoundedWidgetHostView(container)
		}
		view.setVisibility(View.VISIBLE)
		view.isFocusable = true
		view.tag = item
		view.setWidgetViewHolder(holder)
		// Only the latest tile is remembered, weakly, so queueResize and refreshShownWidget target
		// it.
		widgetTile = java.lang.ref.WeakReference(holder)
		view.setPadding(0, 0, 0, 0)
		return view
	}

	/**
	 * Database records are removed on the IO dispatcher for type 1 records only, and errors there
	 * are logged without stopping the shortcut removal. The widget id is released afterwards
	 * through the container's widget manager.
	 */
	private suspend fun removeFeedDependentItemInfo(item: ItemInfo) {
		withContext(Dispatchers.IO) {
			// remove from widgetRepository
			try {
				// 1: app widget record
				if(item.record.type == 1) {
					val db = container.dataBase
					db.widgetDao().delete(item.record.id)
					db.usageDao().setFlags(item.record.id, item.record.type, 0)
				}

			} catch (e: Exception) {ErrorReporter.logException(e)}

			// remove from items
			container.shortcutManager.removeShortcut(item.record)
		}

		// remove from host
		if(item.record.type == 1) {
			container.widgetManager.removeWidgetId((item as WidgetItemInfo).widgetId)
		}
	}

	fun findProviderInfo(key: ComponentUserKey): AppWidgetProviderInfo? {
		// Returns the first provider whose component matches, or null if none does.
		getProviders(key.toPackageKey()).forEach { if (key.component == it.provider) return it }
		return null
	}

	/**
	 * If any profile query throws TransactionTooLargeException, the whole result is an empty list,
	 * not a partial one.
	 */
	fun getAllProviders(): List<AppWidgetProviderInfo> {
            var providers: List<AppWidgetProviderInfo> = ArrayList()
            try {
                for (it in userProfiles.userProfiles) {
					(providers as ArrayList<AppWidgetProviderInfo>).addAll(appWidgetManager.getInstalledProvidersForProfile(it))
                }
            } catch (e: TransactionTooLargeException) {
                providers = emptyList()
            }
            return providers
}

	/**
	 * Does nothing unless the slot holds a widget item whose resizeMode differs. It updates memory
	 * and the screen first, then saves in the background, and only logs a failed save.
	 */
	fun updateHomeWidgetAlignment(alignment : Int) {
		val widget = container.feed.widgetNode.currentItem as? WidgetItemInfo
		if (widget != null) {
			val oldAlignment = widget.resizeMode
			if (oldAlignment != alignment) {
				widget.resizeMode = alignment
				container.screenController.notifyAllChanged()
				container.launch {
					withContext(Dispatchers.IO) {
						try {
							container.dataBase.widgetDao().setAlignment(widget.record.id, alignment)
						}
						catch (e: Exception) { ErrorReporter.logException(e) }
					}
				}
			}
		}
	}

	/** Lays the home widget out again at its current size, on the next frame of its tile. */
	fun queueResize() {
		// Does nothing once the tile has been collected; the resize runs on the tile view's queue.
		widgetTile?.get()?.let { tile -> tile.itemView.post { tile.resizeWidget() } }
	}

	/** Binds the home widget's host view again, to the widget id its item holds now. */
	fun refreshShownWidget() {
		widgetTile?.get()?.let { tile -> tile.itemView.post { tile.refreshWidget() } }
	}

	/**
	 * Listening stops before the views are cleared.
	 */
	fun stopAndClearViews() {
		widgetHost.stopListening()
		widgetHost.clearViews()
	}

	fun removeHostListener(listener: WidgetHost.HostListener) {
		widgetHost.removeListener(listener)
	}

	fun getContainer(): LauncherCore {
		return container
	}

	fun setListeningEnabled(enabled: Boolean) {
		widgetHost.setListeningEnabled(enabled)
	}
}
