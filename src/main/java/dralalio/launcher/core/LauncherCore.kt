package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import dralalio.launcher.util.PrivacyConsent
import dralalio.launcher.weather.WeatherApi
import app.launcher.ActionsManager
import app.launcher.AtAGlancePresenter
import app.launcher.ContextualProfilesManager
import app.DialogHelper
import app.launcher.HomeKeyController
import app.launcher.HomeStateTracker
import app.launcher.UsageStats
import app.launcher.ScreenController
import app.launcher.SystemEventReceiver
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.notification.NotificationAccessSettings
import dralalio.launcher.util.LockScreenManager
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.KustomVariableSender
import dralalio.launcher.widget.WidgetManager

class LauncherCore(
    dependencies: LauncherDependencies,
) : ImportComponent(dependencies) {


    class LauncherDependencies(
        context: Context,
        sharedPreferences: SharedPreferences,
        remoteConfigWrapper: RemoteConfigWrapper,
        snapshot: DatabaseSnapshot,
    ) {
        val context: Context = context
        val sharedPreferences: SharedPreferences = sharedPreferences
        val database: DataBase = snapshot.database
        val remoteConfigWrapper: RemoteConfigWrapper = remoteConfigWrapper
        val snapshot: DatabaseSnapshot = snapshot
    }

    /**
     * Initialization order matters: scrollbarController needs screenController and themeHelper,
     * and systemEventReceiver needs atAGlancePresenter, so these must be declared before them.
     */
    /** Gives the frame listeners a frame now and then while the home screen is shown. */
    private val homeStateTracker = HomeStateTracker(eventBus)
    fun stateTracker(): HomeStateTracker = homeStateTracker
    /** Launch counts of the apps, for the usage dump. */
    val usageStats = UsageStats(this)
    val homeKeyController = HomeKeyController(this)
    val widgetManager = WidgetManager.create(this)
    private var settingsCache: SettingsController? = null
    // The weather server's client, the consent to use it, and the network state it needs; before atAGlancePresenter, whose weather uses them.
    val weatherApi = WeatherApi(this)
    val privacyConsent = PrivacyConsent(preferences)
    val connectivity: ConnectivityManager get() = context.getSystemService(ConnectivityManager::class.java)
    val atAGlancePresenter = AtAGlancePresenter(this)
    val themeHelper = wallpaperThemeManager
    val clockSettings = app.launcher.ClockSettings(preferences)
    val screenController = ScreenController(this)
    val kustomVariableSender = KustomVariableSender(this)
    val scrollbarController = ScrollbarController(this, screenController, themeHelper)
    private val systemEventReceiver = SystemEventReceiver(this, atAGlancePresenter)
    // actionsManager comes first: the notification settings register with it as they start.
    val actionsManager = ActionsManager(this)
    val notificationManager = NotificationAccessSettings(this)
    val iconPackManager = IconPackManager(this)
    // The bottom search bar: its buttons go to the screen behind it (HomeFragment hands itself over).
    val searchBar = app.launcher.SearchBarController()
    val dialogHelper = DialogHelper(this)
    val contextualProfilesManager = ContextualProfilesManager(this)
    val lockScreenManager = LockScreenManager(this, purchaseModel)


    /**
     * Created lazily on first request and cached until clearSettings runs.
     */
    val settings: SettingsController
        get() = settingsCache ?: SettingsController(this).also { settingsCache = it }

    fun clearSettings() {
        // Unregisters the preference listener before dropping the reference, so a later
        // getSettings call builds a fresh controller without a stale listener still attached.
        settingsCache?.unregisterPrefListener()
        settingsCache = null
    }

    private var initialized = false

    /**
     * Starts the screen controller once. The flag is set first, so items built while it starts
     * find the core already initialized.
     */
    fun ensureInitialized() {
        if (initialized) return
        initialized = true
        screenController.initialize()
    }

    /**
     * Runs after every property initializer above, so all helpers exist before preferences,
     * lifecycle and the event receiver start.
     */
    init {
        ensureInitialized()
        this.homeKeyController.onStart()
        systemEventReceiver.start()
    }

}
