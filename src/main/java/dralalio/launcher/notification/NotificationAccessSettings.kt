/*
 * Keeps the launcher's in-memory model of active notifications, grouped per package and user key,
 * and serves it to the UI. NotificationListener callbacks (connect, post/remove, ranking, media
 * sessions) arrive here and become NotificationEntry objects. addOrSnooze then either snoozes each
 * entry or registers it in notificationGroups, and the screen is refreshed. The mediaControllers
 * list and currentlyPlaying are shared by updateMediaPlayer and searchMediaPlayer, which push a
 * ControllerEntry (or null) to the home screen. accepts and resolve decide which notification
 * prompts sesameManager shows; preference changes flip the dots, media-player and batching flags.
 */
package dralalio.launcher.notification

import app.launcher.SessionListener
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.session.MediaController
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.truncateToDay
import dralalio.launcher.util.DebugSettings
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.ServiceSettings
import dralalio.launcher.util.SmallSet
import dralalio.launcher.util.SwitchCaseException
import app.launcher.LaunchItem
import app.launcher.AnswerButton
import app.launcher.PromptKind
import app.launcher.PurchaseCallbacks
import app.launcher.AbstractAppItem
import app.launcher.ItemView
import app.launcher.ActionsManager
import app.launcher.ErrorReporter
import app.launcher.ItemInfo
import dralalio.launcher.savesystem.DiffListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Handles interactions with [NotificationListener] and provides a model layer for the UI layer.
 */
class NotificationAccessSettings(
        private val launcher: LauncherCore
) : NotificationListener.NotificationCallback,
        ChipSelector.SelectionListener,
        PurchaseCallbacks,
        ActionsManager.SelectionListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Notification whose package's media controller is shown on the home screen, or null when no
     * player is shown; written only by updateMediaPlayer and searchMediaPlayer.
     */
    private var currentlyPlaying: NotificationEntry? = null

    /**
     * Set once the check for a broken listener has finished.
     */
    private var listenerCheckDone = false

    /**
     * Set by onRankingUpdated on API 26+ and cleared after a full rescan by reloadNotifications or
     * applyPendingRankingUpdate, so a ranking change that arrives while the screen is not ready is
     * applied later.
     */
    private var rankingUpdatePending = false

    /**
     * Time until which low priority notifications are snoozed.
     */
    private var batchNotificationThreshold : Long = 0

    private val prefs: SharedPreferences = launcher.preferences
    private val context = launcher.context
    /**
     * Groups keyed by PackageUserKey; groupFor returns a value as ChipSelector. Built with this
     * class as its argument.
     */
    private val notificationGroups = ObserverMap(this)
    /**
     * Keys gathered by onSelectionChanged and handed to setFilters as one batch; add returning
     * false drops a key already waiting.
     */
    private val pendingRemovals = SmallSet<PackageUserKey>()
    /**
     * Last controller list from onSessionsChanged, compared by sameControllers so an unchanged
     * list triggers no new search.
     */
    private var mediaControllers: List<MediaController> = emptyList()
    /**
     * Scratch key and ranking reused by every scan and event instead of allocating per
     * notification; each is overwritten by updateFrom or the ranking check before it is read.
     */
    private val tempPackageUserKey: PackageUserKey = PackageUserKey()
    private val tempRanking: NotificationListenerService.Ranking = NotificationListenerService.Ranking()
    /**
     * Written only in onBatchSettingChanged; while false, addOrSnooze registers every notification
     * instead of snoozing it.
     */
    private var batchLowPriorityNotifications = false
    /**
     * When false, reloadNotifications clears the model and onNotificationEvent ignores every
     * event.
     */
    private var notificationDotsEnabled = prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
    private var showMediaPlayer = prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)

    /**
     * The order of registration is not significant here. The listener-broken prompt is refreshed
     * later, in onAttached, once listenerCheckDone can be true.
     */
    init {
        launcher.actionsManager.addListener(this)

        // Register Listeners
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)

        launcher.sesameManager.refresh(PromptKind.NOTIFICATION_ENABLE_DOTS, this)
        launcher.sesameManager.refresh(PromptKind.NOTIFICATION_NO_PERMISSION, this)

        // When shortcutManager reports removed launch items, their notification groups are
        // emptied.
        launcher.shortcutManager.addListener(object : DiffListener {
            override fun dispatchDiff(added: List<ItemInfo>,
                                        removed: List<ItemInfo>,
                                        changed: List<ItemInfo>) {
                if (removed.isNotEmpty()) {
                    removed.forEach { item ->
                        if (item is LaunchItem) {
                            // Empties the group for that item's key; the key itself stays in the
                            // map.
                            notificationGroups[item.helper]?.clear()
                        }
                    }
                }
            }
        })
    }

    /**
     * Full resync with the listener's active notifications. Entries that still match by key and
     * ranking are stamped with this reload's timestamp. Others are rebuilt through addOrSnooze
     * with the same timestamp. Anything in the map whose update time differs from the timestamp is
     * then removed.
     */
    private fun reloadNotifications() {
        if (!notificationDotsEnabled) {
            clearNotifications()
            return
        }
        // No listener instance means nothing can be read, so the model is emptied rather than left
        // stale.
        val service = NotificationListener.getInstance() ?: return clearNotifications()

        val activeNotifications: Array<StatusBarNotification>?
        try {
            // SecurityException here means access was withdrawn; that and OutOfMemoryError leave
            // the model untouched, and any other failure is reported first.
            activeNotifications = service.activeNotifications
        } catch (e: SecurityException) {
            return
        } catch (oom: OutOfMemoryError) {
            return
        } catch (e: Exception) {
            ErrorReporter.report(e)
            return
        }
        if (activeNotifications == null) return

        val timestamp = System.currentTimeMillis()
        var toBeRemoved = 0

        for (statusBarNotification in activeNotifications) {
            tempPackageUserKey.updateFrom(statusBarNotification)
            // Notifications that fail the ranking check are skipped, but they still count in
            // activeNotifications.size, so they are added back into the removal count.
            if (!service.checkRanking(statusBarNotification, tempRanking)) {
                toBeRemoved++
                continue
            }

            val existing = notificationGroups[tempPackageUserKey]?.notifications()
                    ?.find { it.matchesKey(statusBarNotification) }
            var found = false
            // Matching the key alone is not enough; a changed ranking makes a fresh entry replace
            // the old one.
            if (existing != null && existing.matchesRanking(tempRanking)) {
                existing.setUpdateTime(timestamp)
                found = true
            }
            if (!found) {
                val notification = NotificationEntry(statusBarNotification, context, tempRanking, timestamp)
                addOrSnooze(notification)
                updateMediaPlayer(notification, true)
            }
        }

        // Everything not touched by this reload is gone
        val numberToRemove = notificationGroups.getCount() - activeNotifications.size + toBeRemoved
        when {
            numberToRemove > 0 -> {
                val toBeRemovedList = ArrayList<NotificationEntry>(numberToRemove)
                for (entry in notificationGroups.entries) {
                    for (notification in entry.value.notifications()) {
                        if (timestamp != notification.getUpdateTime()) {
                            toBeRemovedList.add(notification)
                        }
                    }
                }
                toBeRemovedList.forEach { notification ->
                    removeNotification(notification)
                    updateMediaPlayer(notification, false)
                }
            }
            numberToRemove < 0 -> {
                // A negative count is only reported; nothing is removed in that case.
                ErrorReporter.report(RuntimeException("removeCount ($numberToRemove) < 0"))
            }
        }

        // The full rescan already picked up current rankings, so a pending ranking update is no
        // longer needed.
        rankingUpdatePending = false
        launcher.screenController.refresh()
    }

    /**
     * Compares index by index, so the same controllers in another order count as a change; two
     * empty lists are equal.
     */
    private fun sameControllers(first: List<MediaController>, second: List<MediaController>): Boolean {
        // Checks only packageName and session token
        if (first.isEmpty() && second.isEmpty()) return true

        return if (first.size != second.size) {
            false
        } else {
            for (i in first.indices) {
                val firstItem = first[i]
                val secondItem = second[i]

                if (firstItem.packageName != secondItem.packageName
                        || firstItem.sessionToken != secondItem.sessionToken) {
                    return false
                }
            }

            true
        }
    }

    private fun removeNotification(notification: NotificationEntry) {
        notificationGroups.unregister(notification)
    }

    /**
     * With posted true, either refreshes the current player in place or starts one for the first
     * controller whose package matches the notification. With posted false, it drops the current
     * player only when the removed notification is the one playing, then looks for another visible
     * media notification. Every step is skipped when the media player preference is off.
     */
    private fun updateMediaPlayer(notification: NotificationEntry, posted: Boolean) {
        if (!showMediaPlayer) return

        // Local copy of the mutable property so the null checks below hold for the whole call.
        val currentlyPlaying = currentlyPlaying

        if (posted) {
            // Without any media session no player can be built, so posted notifications are
            // ignored.
            if (mediaControllers.isEmpty()) return

            // If is currently playing, and what's playing is the same player, update it.
            if (  currentlyPlaying != null
               && notification.hasSameKey2(currentlyPlaying)
            ) {
                this@NotificationAccessSettings.currentlyPlaying = notification
                launcher.screenController.homeScreen.onNotificationChanged(notification)
                return
            }

            // An invisible notification never starts a player, though it may still refresh one
            // that is already playing.
            if (!notification.isVisible()) return

            val currentItem = launcher.actionsManager.currentItem()
            // The player is not offered for the app that is the current item, so its own package
            // is skipped below.
            val currentPackageName = currentItem?.helper?.packageName
            /*
             * We have currently no notifications track, so check if we have to build one.
             */

            // No notification track, so search for one. Only if the package is an media player.
            mediaControllers.forEach { mediaController ->
                if (  notification.getHelper().packageName == mediaController.packageName
                    // Not the current showing package name.
                    && currentPackageName != mediaController.packageName) {
                    this@NotificationAccessSettings.currentlyPlaying = notification
                    launcher.screenController.homeScreen
                            .setEntry(ControllerEntry(mediaController, notification))
                    // Returns from updateMediaPlayer itself, because forEach is inline; the first
                    // matching controller wins.
                    return
                }
            }
        } else {
            // Removals of any notification other than the playing one leave the player as it is.
            if (  currentlyPlaying != null
               && currentlyPlaying.hasSameKey2(notification)
            ) {
                // We're playing and the notifcation was removed on this app, so we can stop it.
                val changeNotifier = launcher.screenController.homeScreen
                this@NotificationAccessSettings.currentlyPlaying = null
                // If there's no other media played, stop.
                if (mediaControllers.isEmpty()) {
                    changeNotifier.setEntry(null)
                    return
                }
                // Another app may still be playing, so search for any other media app playing
                mediaControllers.forEach { mediaController ->
                    val otherPlayerGroup = notificationGroups[PackageUserKey(mediaController.packageName, launcher.users.currentUser)]
                    otherPlayerGroup?.notifications()?.find { it.isVisible() }?.let { ong ->
                        this@NotificationAccessSettings.currentlyPlaying = ong

                        changeNotifier.setEntry(ControllerEntry(mediaController, ong))
                        return
                    }
                }
                // No other package has a visible notification, so the player is hidden.
                changeNotifier.setEntry(null)
            }
        }
    }

    /**
     * Re-reads the batching preference. On API 26+, with a connected listener and batching on, it
     * snoozes every peeking notification already in the model that was posted before the next
     * batch time. The snooze length is the gap from now to that time, so all of them return
     * together.
     */
    private fun onBatchSettingChanged() {
        batchLowPriorityNotifications = prefs.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

        if (!SdkLevels.hasApi26) return
        val listenerService = NotificationListener.getInstance() ?: return
        if (!batchLowPriorityNotifications) return

        val now = System.currentTimeMillis()
        val snoozeTime = nextBatchTime(now)
        val snoozeDuration = snoozeTime - now

        notificationGroups.values.forEach { group ->
            group.notifications().forEach { notification ->
                // Snooze this
                if (notification.shouldPeek() && snoozeTime > now && notification.getPostTime() < snoozeTime) {
                    listenerService.snoozeNotification(notification.getKey(), snoozeDuration)
                }
            }
        }
    }

    private fun isListenerBroken(): Boolean {
        // Stays false until a check has finished, so the listener-broken prompt cannot show during
        // the waits in checkIfListenerIsBroken.
        return listenerCheckDone && !isListenerOkOrUnneeded()
    }

    private fun clearNotifications() {
        // Returns early on an empty map so no needless screen refresh is triggered.
        if (notificationGroups.isEmpty()) return
        notificationGroups.clear()
        launcher.screenController.refresh()
    }

    /**
     * True when the listener is connected, or when it is not expected to be (dots disabled or no access).
     */
    private fun isListenerOkOrUnneeded(): Boolean {
        return NotificationListener.isConnected() || !notificationDotsEnabled || !isListenerEnabledInSettings()
    }

    private fun isListenerEnabledInSettings(): Boolean {
        // Reads whether this listener's component is listed in the secure setting
        // enabled_notification_listeners, which reflects granted access even while the service is
        // not connected.
        return ServiceSettings.isServiceEnabled(launcher.context, NotificationListener::class.java, "enabled_notification_listeners")
    }

    /**
     * Returns the next 19:00 until which low priority notifications are batched.
     */
    private fun nextBatchTime(now: Long): Long {
        if (batchNotificationThreshold > now) {
            return batchNotificationThreshold
        }

        val calendar = Calendar.getInstance()

        if (calendar.get(Calendar.HOUR_OF_DAY) >= 19) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        calendar.truncateToDay()

        calendar.set(Calendar.HOUR_OF_DAY, 19)

        batchNotificationThreshold = calendar.timeInMillis
        return batchNotificationThreshold
    }

    /**
     * Try and search for another media controller that is active.
     */
    private fun searchMediaPlayer() {
        if (!showMediaPlayer) return

        val changeNotifier = launcher.screenController.homeScreen
        if (mediaControllers.isNotEmpty()) {
            val currentItem = launcher.actionsManager.currentItem()
            val currentPackageName = currentItem?.helper?.packageName

            // Iterate through sessions
            mediaControllers.forEach { mediaController ->
                when {
                    // The current key is the same package, don't play media.
                    currentPackageName == mediaController.packageName -> return@forEach

                    else -> {
                        // Try to find an active track from this app
                        notificationGroups[PackageUserKey(mediaController.packageName, launcher.users.currentUser)]?.let { group ->
                            group.notifications().find { it.isVisible() }?.let { ong ->
                                this@NotificationAccessSettings.currentlyPlaying = ong

                                changeNotifier.setEntry(ControllerEntry(mediaController, ong))
                                // Non-local return out of the inline lambdas ends the whole search
                                // once a player is set.
                                return
                            }
                        }
                    }
                }
            }
        }
        // None track found
        this@NotificationAccessSettings.currentlyPlaying = null
        changeNotifier.setEntry(null)
    }

    /**
     * Disabling and then re-enabling the listener component asks the system to drop and bind it
     * again. DONT_KILL_APP keeps the launcher process alive during the toggle. On API 24+
     * requestRebind is also called. Any failure is reported and otherwise ignored.
     */
    private fun rebindListener() {
        try {
            val pm = context.packageManager
            val component: ComponentName = NotificationListener.getComponent(context)
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)

            if (SdkLevels.hasApi24) {
                NotificationListenerService.requestRebind(component)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Returns the group's selected entry, which wrapWithNotification treats as the app's single
     * notification.
     */
    private fun singleNotificationFor(packageUserKey: PackageUserKey?): NotificationEntry? {
        if (packageUserKey == null) return null
        return notificationGroups[packageUserKey]?.selected
    }

    /**
     * With batching on (API 26+), a peeking notification posted before the next batch time is
     * snoozed until then instead of being registered. For example, a post at 14:00 with a
     * threshold of 19:00 is snoozed for five hours. Otherwise the entry is registered, replacing
     * or adding to its group.
     */
    private fun addOrSnooze(notification: NotificationEntry) {
        if (  batchLowPriorityNotifications
           && SdkLevels.hasApi26
           && notification.shouldPeek()
        ) {
            val now = System.currentTimeMillis()
            val snoozeTime = nextBatchTime(now)

            if (snoozeTime > now && notification.getPostTime() < snoozeTime) {
                NotificationListener.getInstance()?.snoozeNotification(notification.getKey(), snoozeTime - now)
                return
            }
        }

        notificationGroups.register(notification)
    }

    /**
     * Posted events are dropped unless NotificationListener.isRanked accepts them. A removal drops
     * only an entry already in the model with a matching key. Either way the screen is refreshed,
     * unless dots are off.
     */
    override fun onNotificationEvent(sbn: StatusBarNotification, posted: Boolean, rankingMap: NotificationListenerService.RankingMap?) {
        if (!notificationDotsEnabled) {
            return
        }

        tempPackageUserKey.updateFrom(sbn)

        when {
            // Here posted also covers updated; false means removed, so only an existing
            // matching item is dropped.
            posted -> {
                // isRanked fills tempRanking, which the new entry below is built from.
                if (!NotificationListener.isRanked(sbn, rankingMap, tempRanking)) return
                val notification = NotificationEntry(sbn, context, tempRanking)
                addOrSnooze(notification)
                updateMediaPlayer(notification, true)
            }
            else -> {
                val existing = notificationGroups[tempPackageUserKey]?.notifications()?.find { it.matchesKey(sbn) }

                existing?.let {
                    removeNotification(it)
                    updateMediaPlayer(it, false)
                }
            }
        }

        launcher.screenController.refresh()
    }

    override fun onSessionsChanged(controllers: List<MediaController>?) {
        // Check if it's a real change
        if (sameControllers(this.mediaControllers, controllers ?: emptyList())) {
            return
        }
        this.mediaControllers = controllers ?: emptyList()
        searchMediaPlayer()
    }

    override fun onSelectionEvent(event: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
        // Only selection event code 5 triggers a new player search.
        if (event == 5) {
            searchMediaPlayer()
        }
    }

    /**
     * Whether the app has notification access.
     */
    fun hasNotificationAccess(): Boolean {
        // Looser than isListenerOkOrUnneeded: access counts as granted when the listener is
        // connected or merely enabled in settings.
        return NotificationListener.isConnected() || isListenerEnabledInSettings()
    }

    fun groupFor(packageUserKey: PackageUserKey): ChipSelector? {
        return notificationGroups[packageUserKey]
    }

    /**
     * Looks only in the group for the notification's own key and returns the first entry for which
     * hasSameKey2 holds.
     */
    fun findMatching(notification: NotificationEntry): NotificationEntry? {
        val group = notificationGroups[notification.getHelper()] ?: return null

        for (other in group.notifications()) {
            if (notification.hasSameKey2(other)) return other
        }

        return null
    }

    /**
     * Shows the page with notification access.
     */
    fun openNotificationAccess() {
        NotificationDialogs.showAccessPromptDialog(this, launcher)
    }

    /**
     * Whether notification dots are enabled in the system settings.
     */
    fun isBadgingEnabledInSystem(): Boolean {
        // Before API 26 badging is treated as on. The secure setting notification_badging defaults
        // to 1 when absent.
        return !SdkLevels.hasApi26 || Settings.Secure.getInt(launcher.context.contentResolver, "notification_badging", 1) == 1
    }

    /**
     * Adds custom smart actions to the notifications of the given [PackageUserKey] where needed.
     */
    fun addCustomSmartActionsIfNecessary(packageUserKey: PackageUserKey) {
        // Runs in the launcher's coroutine scope. The group is copied before toUpdate runs on
        // Dispatchers.Default, because the live group can change in the meantime. After resuming,
        // the current group is read again. Only updated entries it still contains are registered,
        // and nothing is registered if dots were turned off during the wait.
        launcher.launch {
            val group = notificationGroups[packageUserKey] ?: return@launch
            // Avoid concurrent exception when the group changes meanwhile
            val list: List<NotificationEntry> = ArrayList(group.notifications())
            val updated = withContext(Dispatchers.Default) {
                toUpdate(ArrayList(list))
            }
            if (updated.isEmpty()) return@launch

            val currentNotifications = notificationGroups[packageUserKey]?.notifications() ?: return@launch
            if (!isNotificationDotsEnabled()) return@launch
            for (notification in updated) {
                if (currentNotifications.contains(notification)) {
                    notificationGroups.register(notification)
                }
            }
            launcher.screenController.refresh()
        }
    }

    override fun onListenerConnected() {
        try {
            // An OutOfMemoryError from the resync is swallowed so that the prompts below still
            // refresh.
            reloadNotifications()
        } catch (e: OutOfMemoryError) {
        }
        // The listener is connected now: the prompts about missing access or a broken listener go.
        refreshDialogs()
    }

    /**
     * Wraps the item with its single notification if the notification shows a dot.
     */
    fun wrapWithNotification(infos: AbstractAppItem): AbstractAppItem {
        var result: AbstractAppItem = infos
        val info = infos.getItem() as? LaunchItem ?: return result
        var onlyNotification: NotificationEntry? = null

        if (notificationDotsEnabled) {
            onlyNotification = singleNotificationFor(info.helper)
        }

        // Already wrapped, start from the original item
        if (result is NotificationGroupHolder) {
            result = result.getGroup()
        }

        if (onlyNotification != null && onlyNotification.isBigLayout()) {
            result = if (result is ItemView) {
                NotificationGroupHolder(launcher, result, onlyNotification)
            } else {
                NotificationGroupHolder(launcher, result, onlyNotification)
            }
        }
        return result
    }

    /**
     * Runs only while a ranking update is pending and dots are enabled. For each active
     * notification that passes the ranking check, an entry already in the model whose ranking
     * changed is rebuilt through addOrSnooze. Notifications not yet in the model are not added
     * here.
     */
    fun applyPendingRankingUpdate() {
        if (rankingUpdatePending && notificationDotsEnabled) {
            val service = NotificationListener.getInstance() ?: return

            val activeNotifications: Array<StatusBarNotification>?
            try {
                activeNotifications = service.activeNotifications
            } catch (e: SecurityException) {
                return
            } catch (oom: OutOfMemoryError) {
                return
            } catch (e: Exception) {
                ErrorReporter.report(e)
                return
            }
            if (activeNotifications == null) return

            for (statusBarNotification in activeNotifications) {
                tempPackageUserKey.updateFrom(statusBarNotification)
                if (!service.checkRanking(statusBarNotification, tempRanking)) {
                    continue
                }
                notificationGroups[tempPackageUserKey]?.notifications()?.find { it.matchesKey(statusBarNotification) }?.let {
                    if (!it.matchesRanking(tempRanking)) {
                        addOrSnooze(NotificationEntry(statusBarNotification, context, tempRanking))
                    }
                }
            }

            rankingUpdatePending = false
            launcher.screenController.refresh()
        }
    }

    fun actions(): NotificationListener? = NotificationListener.getInstance()

    /**
     * Builds the answer button for each of the three notification prompt kinds. Any other kind
     * throws SwitchCaseException, matching accepts.
     */
    override fun resolve(dialog: AnswerButton.AnswerButtonContext): AnswerButton = when (dialog.settings.promptKind) {
        PromptKind.NOTIFICATION_NO_PERMISSION -> AnswerButton(dialog, R.string.title_missing_notification_access, buttonRes = R.string.notification_access_positive, iconRes = R.drawable.ic_outline_message_24dp) { _, _ ->
            openNotificationAccess()
        }
        PromptKind.NOTIFICATION_ENABLE_DOTS -> AnswerButton(dialog, R.string.notification_dots_enable_title_long, buttonRes = R.string.notification_dots_enable_button_info, iconRes = R.drawable.ic_outline_switch_on_24dp) { _, _ ->
            NotificationDialogs.showNotificationDotsDialog(this@NotificationAccessSettings, launcher)
        }
        PromptKind.NOTIFICATION_LISTENER_BROKEN -> AnswerButton(dialog, R.string.dialog_notifications_broken_title, buttonRes = R.string.dialog_notifications_broken_info_button, iconRes = R.drawable.ic_outline_message_24dp) { _, _ ->
            NotificationDialogs.showBrokenNotificationsDialog(this@NotificationAccessSettings, launcher)
        }
        else -> throw SwitchCaseException(dialog.settings.promptKind.name)
    }

    /**
     * With two or more notifications, group summaries are hidden when followed by a member of the
     * same group. Example: [summary A, child A, B] – at index 0 the next entry shares group A, so
     * hidePreview is true and the summary is dropped. Child A is kept, and B starts a new group
     * with no follower, so it is kept. Chip content is built on Dispatchers.Default.
     */
    internal suspend fun getExpandedNotificationItems(packageUserKey: PackageUserKey): List<NotificationChipItem> {
        val group = notificationGroups[packageUserKey] ?: return emptyList()

        val groupNotifications = group.notifications()
        val groupNotificationsSize = groupNotifications.size

        return when {
            groupNotificationsSize >= 2 -> {
                var hidePreview = false

                var previousKeyGroup: String? = null

                val filtered = ArrayList<NotificationEntry>()
                groupNotifications.forEachIndexed { index, notification ->
                    val keyGroup = notification.groupKey
                    // hidePreview is recomputed only when the group key changes, or on every entry
                    // whose key is null, so it applies to the whole run of one group.
                    if (previousKeyGroup == null || previousKeyGroup != keyGroup) {
                        // Hide the summary when the next notification belongs to the same group
                        hidePreview = groupNotificationsSize > index + 1
                                && groupNotifications[index + 1].groupKey?.let { it == keyGroup }
                                ?: false
                        previousKeyGroup = keyGroup
                    }

                    // Invisible entries are always dropped; a summary is dropped only while
                    // hidePreview is set.
                    if (notification.isVisible() && (!hidePreview || !notification.isGroupSummary)) {
                        filtered.add(notification)
                    }
                }

                // Single is true when exactly one entry survives the filter.
                val single = filtered.size == 1
                withContext(Dispatchers.Default) {
                    filtered.mapIndexed { index, notification -> NotificationChipItem(launcher, notification, expandedContent(notification), index, false, single) }
                }
            }
            // Exactly one notification skips visibility and summary filtering and always yields
            // one chip, marked single.
            groupNotifications.isEmpty() -> emptyList()
            else -> {
                val notification = groupNotifications.first()
                val content = withContext(Dispatchers.Default) {
                    expandedContent(notification)
                }
                listOf(NotificationChipItem(launcher, notification, content, 0, false, true))
            }
        }
    }

    /**
     * Marks the listener check as finished before refreshing the broken prompt, so accepts can
     * evaluate isListenerBroken. It then loads notifications through onListenerConnected.
     */
    override fun onAttached() {
        listenerCheckDone = true
        launcher.sesameManager.refresh(PromptKind.NOTIFICATION_LISTENER_BROKEN, this)
        refreshDialogs()
        onListenerConnected()
    }

    override fun onSelectionChanged(packageUserKey: PackageUserKey) {
        // The first key added schedules the flush. Later keys within the 250 ms window join the
        // same batch, and keys already waiting are ignored.
        if (!pendingRemovals.add(packageUserKey)) return

        if (pendingRemovals.size() == 1) {
            // Collect changes for a moment before notifying
            Handler().postDelayed({
                launcher.screenController.setFilters(pendingRemovals.toList())
                pendingRemovals.clear()
            }, 250)
        }
    }

    /** A screen's rows changed: the list shows them again while it is the screen on view. */
    fun onItemChanged(screen: SessionListener) {
        if (launcher.screenController.screen === screen) launcher.screenController.refresh()
    }

    /** The screen on view leaves: the dot refreshes gathered for its rows are dropped. */
    fun remove(screen: SessionListener) {
        if (launcher.screenController.screen === screen) pendingRemovals.clear()
    }

    fun setNotificationDotsEnabled(enabled: Boolean) {
        // Only writes the preference; the registered onSharedPreferenceChanged then updates the
        // flag, prompts and listener check.
        prefs.edit { putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", enabled) }
    }

    fun refreshDialogs() = with(launcher.sesameManager) {
        refresh(PromptKind.NOTIFICATION_NO_PERMISSION, this@NotificationAccessSettings)
        refresh(PromptKind.NOTIFICATION_ENABLE_DOTS, this@NotificationAccessSettings)
        refresh(PromptKind.NOTIFICATION_LISTENER_BROKEN, this@NotificationAccessSettings)
    }

    /**
     * Decides whether sesameManager shows each prompt. Example: dots on, access granted, system
     * badging off shows ENABLE_DOTS but not NO_PERMISSION. The debug setting forces the
     * broken-listener prompt.
     */
    override fun accepts(key: PromptKind): Boolean {
        return when (key) {
            PromptKind.NOTIFICATION_NO_PERMISSION -> notificationDotsEnabled && !hasNotificationAccess()

            PromptKind.NOTIFICATION_ENABLE_DOTS -> notificationDotsEnabled && !isBadgingEnabledInSystem() && hasNotificationAccess()

            PromptKind.NOTIFICATION_LISTENER_BROKEN -> DebugSettings.forceShowDialogs() || isListenerBroken()

            else -> throw SwitchCaseException(key.name)
        }
    }

    /**
     * Ignored before API 26. Otherwise the update is marked pending and applied at once only if
     * the screen controller is ready; if not, it waits for a later applyPendingRankingUpdate or
     * reload.
     */
    override fun onRankingUpdated(rankingMap: NotificationListenerService.RankingMap?) {
        if (!SdkLevels.hasApi26) {
            return
        }
        rankingUpdatePending = true
        if (launcher.screenController.isReady()) {
            applyPendingRankingUpdate()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
                // Turning the player on searches for a session right away; turning it off hides
                // the current entry.
                showMediaPlayer = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
                if (showMediaPlayer) {
                    with(launcher) {
                        searchMediaPlayer()
                    }
                } else {
                    launcher.screenController.homeScreen.setEntry(null)
                }
            }
            "dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" -> onBatchSettingChanged()
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // After the dots preference changes, prompts are refreshed and the listener is
                // checked again, since its state now matters differently.
                notificationDotsEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
                refreshDialogs()
                checkIfListenerIsBroken()
            }
        }
    }

    /**
     * Marks the check done at once when the listener is fine or not needed. Otherwise it waits 30
     * s and checks again. If the listener is still not fine, it rebinds, waits 5 s more and then
     * marks the check done. The prompt refresh then shows the broken-listener prompt only if
     * isListenerBroken still holds.
     */
    fun checkIfListenerIsBroken() {
        listenerCheckDone = isListenerOkOrUnneeded()
        if (listenerCheckDone) return

        launcher.launch {
            delay(30_000L)

            if (isListenerOkOrUnneeded()) {
                listenerCheckDone = true
                return@launch
            }

            // Rebind listener
            rebindListener()

            // Give the rebind some time before reporting
            delay(5000)
            listenerCheckDone = true
            launcher.sesameManager.refresh(PromptKind.NOTIFICATION_LISTENER_BROKEN, this@NotificationAccessSettings)
        }
    }

    /**
     * Returns the group summary when [notification] is the only child of its group.
     */
    fun summaryIfOnlyChild(notification: NotificationEntry): NotificationEntry? {
        notificationGroups[notification.getHelper()]?.let { group ->
            if (group.notifications().size == 1) return null
            var firstPreviousNotification: NotificationEntry? = null
            group.notifications().forEach {
                if (notification.groupKey == it.groupKey) {
                    if (it.isGroupSummary) {
                        if (firstPreviousNotification == null) {
                            firstPreviousNotification = it
                        }
                    } else {
                        if (notification != it) {
                            return null
                        }
                    }
                }
            }
            return firstPreviousNotification
        }

        return null
    }

    fun isNotificationDotsEnabled(): Boolean {
        return notificationDotsEnabled
    }

    /**
     * Pairs the media controller shown on the home screen with the notification that selected it.
     */
    class ControllerEntry(
            private val controller: MediaController,
            private val notification: NotificationEntry
    ) {
        fun controller(): MediaController {
            return controller
        }

        fun notification(): NotificationEntry {
            return notification
        }
    }

    companion object {
        /**
         * Opens the notification-listener access screen with this listener's flattened component
         * name as the fragment argument key in both extras. The toast is shown only after the
         * activity starts. If no activity handles the intent, a message is shown and the error is
         * reported.
         */
        fun openNotificationAccessSettings(context: Context) {
            val cn = NotificationListener.getComponent(context)
            val fragmentArgs = Bundle()
            fragmentArgs.putString(":settings:fragment_args_key", cn.flattenToString())
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    .putExtra(":settings:fragment_args_key", cn.flattenToString())
                    .putExtra(":settings:show_fragment_args", fragmentArgs)

            try {
                context.startActivity(intent)
                Toast.makeText(context, context.getString(R.string.notification_access_toast), Toast.LENGTH_LONG).show()
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showActivityNotFound(context)
                ErrorReporter.report(e)
            }
        }

        /**
         * Opens the system notification settings with notification_badging as the fragment
         * argument key; a missing settings activity is handled as above.
         */
        fun openNotificationDotsSettings(context: Context) {
            val fragmentArgs = Bundle()
            fragmentArgs.putString(":settings:fragment_args_key", "notification_badging")

            val intent = Intent("android.settings.NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    .putExtra(":settings:fragment_args_key", "notification_badging")
                    .putExtra(":settings:show_fragment_args", fragmentArgs)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showActivityNotFound(context)
                ErrorReporter.report(e)
            }
        }
    }
}
