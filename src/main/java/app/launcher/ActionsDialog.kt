package app.launcher

import android.graphics.Point
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage
import dralalio.launcher.notification.NotificationChipItem
import dralalio.launcher.notification.NotificationReply

/**
 * The page that opens on an app: its notifications in full (with their replies) above its
 * shortcuts. NotificationReplyDialog shows it; the reply field follows [replyLiveData].
 */
class ActionsDialog internal constructor(
    private val host: LauncherCore,
    val item: ItemInfo,
    val point: Point,
    notifications: List<NotificationChipItem>,
    shortcuts: List<AbstractLauncherItem>
) : DialogPage() {

    /**
     * Notifications first, then shortcuts; swipe positions and the adapter rely on this one order.
     */
    private val items = ArrayList<AbstractLauncherItem>(notifications.size + shortcuts.size).apply {
        addAll(notifications)
        addAll(shortcuts)
    }

    /** Rows of the page: notifications first, then shortcuts. */
    val adapter = ItemViewHolderFactory(host).also { it.replaceAll(items, false) }

    /** The notification whose reply field is open, or null while none is. */
    val replyLiveData = MutableLiveData<NotificationReply?>(null)

    /** True while some notification of the page can be cleared. */
    val clearAllLiveData = MutableLiveData(notifications.any { it.chip.isClearable })

    val currentItem: ItemInfo
        get() = item

    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> = NotificationReplyDialog(host, this)

    /** Opens the reply field for [event] when it is a notification of this page's app. */
    fun handleNotification(event: NotificationReply): Boolean {
        // A notification of another app is refused and the reply field stays as it is.
        if (event.notificationEntry.getHelper() != item.helper) return false
        replyLiveData.value = event
        return true
    }

    /** Opens the reply of the newest notification that takes one. */
    fun selectAction(animate: Boolean) {
        // The first notification with a reply action wins; with none, nothing opens.
        val reply = items.filterIsInstance<NotificationChipItem>().firstNotNullOfOrNull { it.config.replyAction } ?: return
        handleNotification(reply)
    }

    /** Cancels every clearable notification of the page and drops their rows. */
    fun clearAll() {
        // Every notification row is asked to cancel; only rows whose cancel returns true are
        // removed, and shortcuts always stay.
        val cleared = items.filter { it is NotificationChipItem && it.chip.cancel(host, false) }
        items.removeAll(cleared)
        // A copy is handed over, so later edits of items do not touch the adapter's list.
        adapter.replaceAll(ArrayList(items), true)
        clearAllLiveData.value = false
        // An open reply field of a clearable notification closes along with it.
        if (replyLiveData.value?.notificationEntry?.isClearable == true) replyLiveData.value = null
    }

    /** The row at [position] was swiped away. */
    fun onScrolled(position: Int) {
        // A stale position, such as a row already gone, is ignored.
        if (position !in items.indices) return
        items.removeAt(position)
        adapter.replaceAll(ArrayList(items), true)
        // Recomputed, as the swiped row may have been the last clearable one.
        clearAllLiveData.value = items.any { it is NotificationChipItem && it.chip.isClearable }
    }

    /** Whether the page is up on a host, so its reply field can take focus. */
    fun isAvailable(): Boolean = destination != null

    fun screenSize(): Point {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (host.context.getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}
