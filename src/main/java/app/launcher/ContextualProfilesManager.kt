/*
 * Bridges automation-app plug-in intents to the launcher's contextual profiles, which are rows in
 * the profile store whose apps are kept as feed items of type 2. Three package monitors track
 * whether any supported automation app is installed and tell the dispatcher when one appears or
 * goes away. An edit intent passes through the class-name, install and pro checks in that order,
 * then either opens app selection for one profile or shows the profile list dialog. A fire intent
 * swaps the enabled profile's feed into the home favorites, and the enabledFeed field carries that
 * state from one fire intent to the next.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent.PackageEntry
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ContextualProfilesDialog
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Manages all Tasker / Contextual Profile logic: profile creation,
 * deletion, item resolution, installation monitoring, and edit-intent processing.
 */
class ContextualProfilesManager(private val app: LauncherCore) {

    // --- Package monitors ---

    private val dispatcher = ProfileDispatcher(app.context)

    private val taskerMonitor = object : PackageEntry("net.dinglisch.android.taskerm") {
        // Pending dispatches are sent only while at least one of the three monitored packages
        // counts as installed; any monitor runs this same check.
        override fun onPackageInstalled() {
            super.onPackageInstalled()
            if (isTaskerInstalled()) {
                dispatcher.dispatchPending()
            }
        }

        // The dispatcher is told about any removal, even if another monitored package is still
        // installed.
        override fun onPackageRemoved() {
            super.onPackageRemoved()
            dispatcher.onAutomationAppRemoved()
        }
    }

    private val automateMonitor = object : PackageEntry("com.llamalab.automate") {
        override fun onPackageInstalled() {
            super.onPackageInstalled()
            if (isTaskerInstalled()) {
                dispatcher.dispatchPending()
            }
        }

        override fun onPackageRemoved() {
            super.onPackageRemoved()
            dispatcher.onAutomationAppRemoved()
        }
    }

    private val macroDroidMonitor = object : PackageEntry("com.arlosoft.macrodroid") {
        override fun onPackageInstalled() {
            super.onPackageInstalled()
            if (isTaskerInstalled()) {
                dispatcher.dispatchPending()
            }
        }

        override fun onPackageRemoved() {
            super.onPackageRemoved()
            dispatcher.onAutomationAppRemoved()
        }
    }

    /**
     * Registering the monitors with the component binder hands their release over to it, so this
     * manager never releases them itself.
     */
    init {
        app.componentBinder.addReleasable(taskerMonitor)
        app.componentBinder.addReleasable(automateMonitor)
        app.componentBinder.addReleasable(macroDroidMonitor)
    }

    private val repository = app.screenController
    private val profileStore = app.dataBase.profileStore

    /**
     * Every failure path in handleTaskerEditIntent ends here, queuing a default launch request on
     * the screen controller's observers.
     */
    private fun finishWithError() {
        repository.observers.add(AppSelectionRequest.DefaultLaunch())
    }

    // --- Profile CRUD ---

    private fun createProfile(uuid: String): Profile {
        // The id starts as 0 and is then replaced by the id the store returns on insert, narrowed
        // to Int.
        val profile = Profile(0, uuid, 0, System.currentTimeMillis(), 0L)
        profile.id = profileStore.insertProfile(profile).toInt()
        return profile
    }

    fun newProfile(): Profile = createProfile(UUID.randomUUID().toString())

    /**
     * The dispatcher is notified first, while the profile's items and row still exist; the items
     * of type 2 are then deleted by id, and the profile by uuid.
     */
    fun deleteProfile(profile: Profile) {
        dispatcher.onProfileDeleted(profile)
        profileStore.deleteAllItems(profile.id, 2)
        profileStore.deleteProfile(profile.uuid)
    }

    // --- Item resolution ---

    fun resolveItems(components: List<ComponentName>): List<ItemInfo> {
        // Items are looked up only for the current user's serial, so components saved under
        // another user resolve to nothing.
        val userSerial = app.users.let { it.serialOf(it.currentUser) }
        // Components with no matching item ID for userSerial are dropped, so the result can be
        // shorter than the input and may be empty.
        return components.mapNotNull { component ->
            val id = app.dataBase.appDao.findIdByKey(
                component.packageName, component.className, userSerial
            )
            // An id with no slot in the shortcut manager also drops that component.
            id?.let { app.shortcutManager.getSlot(it) }
        }
    }

    fun attachItems(profile: Profile, items: List<ItemInfo>) {
        app.feed.writeFeed(profile.id, 2, items)
    }

    // --- Profile lookup ---

    fun findOrCreateProfile(uuid: String): Profile {
        // A well-formed UUID string becomes the new profile's uuid; a malformed one, say "abc",
        // makes UUID.fromString throw, and a fresh random UUID is used instead. This method never
        // looks up an existing profile.
        return try {
            UUID.fromString(uuid)
            createProfile(uuid)
        } catch (e: IllegalArgumentException) {
            newProfile()
        }
    }

    // --- Installation ---

    fun isTaskerInstalled(): Boolean = taskerMonitor.isInstalled ||
            automateMonitor.isInstalled ||
            macroDroidMonitor.isInstalled

    // --- Edit intent processing ---

    fun handleTaskerEditIntent(activity: HomeActivity) {
        val intent = activity.intent
        val className = intent.component?.className

        // Only the two plug-in edit activities are accepted, and the activity class alone decides
        // enable or disable.
        val isEnable = when (className) {
            "dralalio.launcher.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.tasker.DisableProfileEditActivity" -> false
            else -> {
                Toast.makeText(activity, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT).show()
                finishWithError()
                return
            }
        }

        if (!isTaskerInstalled()) {
            Toast.makeText(activity, R.string.toast_no_tasker, Toast.LENGTH_SHORT).show()
            finishWithError()
            return
        }

        if (!app.purchaseModel.getState().isProUnlocked) {
            Toast.makeText(activity, activity.getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT).show()
            finishWithError()
            return
        }

        val taskerIntent = TaskerIntent.parse(intent)
        // When the intent carries saved settings, their enable flag must agree with the activity,
        // or require throws IllegalArgumentException before any work starts.
        require(taskerIntent == null || taskerIntent.isEnable == isEnable) { "State mismatch" }

        // The coroutine is tied to the activity's lifecycle, and store access is moved onto the IO
        // dispatcher.
        activity.lifecycleScope.launch {
            if (isEnable && taskerIntent != null) {
                val data = withContext(Dispatchers.IO) {
                    // If no profile has the saved uuid, one is created with that uuid and filled
                    // with the saved components that still resolve.
                    val profile = findProfile(taskerIntent.uuid) ?: run {
                        findOrCreateProfile(taskerIntent.uuid).also { created ->
                            attachItems(created, resolveItems(taskerIntent.components))
                        }
                    }
                    val feed = app.feed.getFeedFor(profile.id)
                    profile to feed
                }
                val (profile, feed) = data
                repository.setScreen(ContextualAppSelectionTask(app, profile, feed))
            } else {
                val profiles = withContext(Dispatchers.IO) {
                    try {
                        val result = mutableListOf<ContextualProfilesDialog.ProfileItem>()
                        // Profiles with no items are left out of the list.
                        profileStore.getAllProfiles().forEach { profile ->
                            val items: List<ItemInfoId> = profileStore.getItemsForProfile(profile.id, 2)
                            if (items.isNotEmpty()) {
                                val shown = items.asSequence()
                                    .mapNotNull(app.shortcutManager::getShortcut)
                                    .take(3)
                                    .toList()
                                // The remainder counts from all items, not from the shortcuts that
                                // resolved: 5 items give "A, B, C + 2", and 2 items give -1, so no
                                // suffix is added.
                                val label = formatLabel(shown, items.size - 3)
                                result += ContextualProfilesDialog.ProfileItem(label, profile)
                            }
                        }
                        // Only the enable flow offers adding a new profile, so a disable request
                        // with no filled profiles ends in the no-profiles toast.
                        if (isEnable) {
                            result += ContextualProfilesDialog.AddProfileItem
                        }
                        result
                    } catch (e: Exception) {
                        e.logError()
                        emptyList()
                    }
                }

                if (profiles.isNotEmpty()) {
                    repository.setScreen(EmptySessionListener(app))
                    ContextualProfilesDialog.ProfilesDialogSpec(app, isEnable, profiles)
                } else {
                    Toast.makeText(
                        activity,
                        R.string.toast_no_profiles,
                        Toast.LENGTH_SHORT
                    ).show()
                    finishWithError()
                }
            }
        }
    }

    fun findProfile(uuid: String): Profile? = profileStore.findByUuid(uuid)

    // --- Fire intent processing ---

    /** The feed of the profile the automation app enabled last; its apps show as the home favorites. */
    var enabledFeed: Feed? = null
        /**
         * Only handleTaskerFireIntent writes this field; other classes can only read it.
         */
        private set

    /**
     * A saved plug-in setting fired by the automation app: enabling a profile shows its apps as
     * the home favorites, disabling it brings the favorites back.
     */
    fun handleTaskerFireIntent(intent: Intent) {
        // Intents without a valid plug-in bundle are ignored.
        val taskerIntent = TaskerIntent.parse(intent) ?: return
        app.launch {
            val feed = withContext(Dispatchers.IO) {
                findProfile(taskerIntent.uuid)?.let { app.feed.getFeedFor(it.id) }
            } ?: return@launch
            // This list is built before enabledFeed changes, so it still holds the feed that was
            // enabled before this intent.
            val shown = app.feed.favorites.getItems() + (enabledFeed?.getItems() ?: emptyList())
            if (taskerIntent.isEnable) {
                enabledFeed = feed
            } else if (enabledFeed?.getSourceType() == feed.getSourceType()) {
                enabledFeed = null
            }
            app.screenController.homeScreen.submitItems(shown + feed.getItems())
        }
    }

    // --- Profile label formatting ---

    companion object {
        // Joins up to three item labels and appends the count of the remaining items
        fun formatLabel(items: List<ItemInfo>, remaining: Int = items.size - 3): String {
            // The list is cut to three labels again here, so callers may pass longer lists; by
            // default the remainder is the list size minus three.
            val label = items.asSequence().take(3).joinToString(transform = { it.getLabel() })
            return if (remaining > 0) "$label + $remaining" else label
        }
    }

    // --- Tasker Intent parsing ---

    class TaskerIntent(
        val uuid: String,
        val isEnable: Boolean,
        val components: List<ComponentName>
    ) {
        companion object {
            /**
             * Returns null when the bundle, the uuid or the enable key is missing.
             */
            fun parse(intent: Intent): TaskerIntent? {
                val bundle = intent.extras
                    ?.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE") ?: return null

                val uuid = bundle.getString("uuid") ?: return null
                // getBoolean returns false for a missing key, so without this check a bundle with
                // no enable key would read as a disable.
                if (!bundle.containsKey("enable")) return null
                val isEnable = bundle.getBoolean("enable")
                // Entries that ComponentName.unflattenFromString cannot parse are dropped, and a
                // missing list gives an empty one.
                val components = bundle.getStringArrayList("components")
                    ?.mapNotNull { ComponentName.unflattenFromString(it) } ?: emptyList()
                return TaskerIntent(uuid, isEnable, components)
            }
        }
    }

}
