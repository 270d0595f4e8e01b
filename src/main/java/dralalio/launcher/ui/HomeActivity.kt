/*
 * Hosts the launcher's home screen. It inflates the layout and binds the list, scrollbar, floating
 * button, scrims and toolbar search field, then wires them to shared controllers reached through
 * appComponent. Window insets go from onApplyWindowInsets into the layout calculator. After the
 * first global layout, updateInsets moves the guidelines, scrims, scrollbar lengths and toolbar
 * height to match. LiveData observers registered in onCreate drive the app list, loading state,
 * toolbar title, button icon and theme colours. Search-field callbacks forward typed text to
 * whichever search panel is current, and a submitted query that starts with a slash is first tried
 * as a hidden command.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.BackgroundController
import androidx.appcompat.content.res.AppCompatResources
import app.launcher.ErrorReporter
import app.launcher.HomeKeyController
import app.launcher.ItemKey
import app.launcher.LauncherModel
import app.LocaleIntentChecker
import app.launcher.MenuItemsDialog
import app.launcher.PurchaseModel
import app.launcher.ReinitItemInfoTask
import app.ScrollbarController
import app.launcher.IconSearchItem
import app.SearchScreen
import app.launcher.SelectCustomIconScreen
import app.launcher.WidgetResizer
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.getDimensionValue
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.IconUploader
import dralalio.launcher.util.KustomVariableSender
import dralalio.launcher.util.ScreenshotHelper
import dralalio.launcher.util.ViewStyler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * Registers itself for each listener interface it implements during onCreate. The preference and
 * purchase listeners are removed again in onDestroy, and the global layout listener removes itself
 * after its first call.
 */
class HomeActivity : BaseLauncherActivity(), ViewTreeObserver.OnGlobalLayoutListener,
    View.OnApplyWindowInsetsListener, PurchaseModel.PurchaseListener,
    SharedPreferences.OnSharedPreferenceChangeListener, View.OnLayoutChangeListener {

    // Views
    lateinit var rootView: ViewGroup
    private lateinit var scrollView: ScrollbarView
    private lateinit var scrollbarHandle: ScrollbarHandle
    private lateinit var scrimTop: View
    private lateinit var scrimBottom: View
    private lateinit var fab: FloatingActionButton
    private lateinit var topGuideline: Guideline
    private lateinit var bottomGuideline: Guideline
    private lateinit var toolbar: Toolbar
    private lateinit var searchView: CustomSearchView
    private lateinit var toolbarText: TextView
    /**
     * Taken from homeController after bindViews creates it; it receives the app list, loading
     * state and theme colours from the observers.
     */
    lateinit var core: ScrollbarModel

    // Icons (loaded in setupToolbar)
    private lateinit var backIcon: Drawable
    /**
     * Loaded in setupToolbar, which bindViews runs before observeViewModel, so both icons exist
     * before the theme colour observer tints them.
     */
    private lateinit var overflowIcon: Drawable

    // Controllers
    lateinit var homeController: ScrollbarController
    /**
     * Created once in onCreate after the views are bound; readable from outside but only assigned
     * here.
     */
    lateinit var backgroundController: BackgroundController
        private set
    private lateinit var presenter: HomeKeyController
    /**
     * The same object as appComponent.layoutCalculator; it stores the latest insets and supplies
     * the derived heights used by updateInsets.
     */
    private lateinit var insetsHelper: FavoritesLayoutCalculator

    // State
    private var layoutReady = false
    /**
     * Set in onDestroy and checked by callbacks and observers that can still fire afterwards, so
     * they stop touching torn-down controllers.
     */
    private var destroyed = false
    /**
     * Remembered so onNewIntent can tell a home key press on a focused window from other
     * relaunches.
     */
    private var hasWindowFocus = false
    /**
     * Mirrors whether the toolbar is shown; animateToolbar compares against it to skip repeated
     * requests, and updateScrollClip uses it to decide on clipping.
     */
    private var searchActive = false

    /**
     * Preference keys read and written through appComponent.preferences; SP_HIDE_STATUS_BAR is
     * also matched in onSharedPreferenceChanged.
     */
    companion object {
        private const val SP_GROUP_SIMILAR_LETTERS = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"
        private const val SP_CALENDAR_OPEN_DIRECTLY = "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY"
        private const val SP_USE_ROUND_ICONS = "dralalio.launcher.key.USE_ROUND_ICONS"
        private const val SP_HIDE_STATUS_BAR = "dralalio.launcher.key.HIDE_STATUS_BAR"
        private const val SP_SETTINGS_OPENED = "dralalio.launcher.key.SETTINGS_OPENED"
    }

    // PurchaseModel.PurchaseListener
    override fun onPurchaseStatusChanged(purchaseStatus: PurchaseModel.PurchaseStatus) {
        // The status bar depends on the subscription as well as the preference, so any change in
        // purchase status re-evaluates it.
        updateStatusBarVisibility()
    }

    override val container: ViewGroup get() = rootView

    // Window events

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Read later by onNewIntent.
        hasWindowFocus = hasFocus
    }

    override fun onAttachedToWindow() {
        // peekDecorView yields null before the decor exists, in which case the offsets are skipped
        // here; onGlobalLayout sets them again once a token is available.
        window.peekDecorView()?.windowToken?.let { appComponent.wallpaperThemeManager.setWallpaperOffsets(it) }
    }

    // Core logic

    fun getWindowToken(): IBinder? = window.peekDecorView()?.windowToken

    /**
     * Does nothing when there is no window token yet.
     */
    private fun hideKeyboard() {
        getWindowToken()?.let {
            inputMethodManager.hideSoftInputFromWindow(it, 0)
        }
    }

    /**
     * When the base class does not consume back, the home screen returns to the search panel and
     * still reports the event as handled, so back never leaves this activity.
     */
    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed()) return true
        presenter.showSearch()
        return true
    }

    override fun getDialogType() = DialogDestination.HOME

    /**
     * Lets the window draw under the system bars, which is why the insets are applied to
     * guidelines and scrims by hand in updateInsets.
     */
    override fun getWindowLayoutFlags(): Int = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

    fun openPurchasePro() {
        PurchaseProActivity.open(appComponent, this)
    }

    /**
     * NOSENSOR is used when the allow_rotation resource is false; otherwise the system chooses.
     */
    private fun setOrientationLocked(locked: Boolean) {
        requestedOrientation = if (locked) {
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Returns false when nothing matches or a precondition fails, which lets the submit handler
     * clear the search as for a normal query. The query is lowercased and stripped of all
     * whitespace, so "/Restore Purchases" arrives as "Restore Purchases" and matches
     * "restorepurchases".
     */
    @SuppressLint("ApplySharedPref")
    private fun runSecretCommand(query: String): Boolean {
        val command = query.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
        when (command) {
            "2019" -> {
                // Without a subscription this command counts as unrecognised and returns false.
                if (!appComponent.purchaseModel.getState().isSubscribed) {
                    return false
                }
                appComponent.screenController.screen.reloadChildren()
                appComponent.dialogManager.show(LauncherModel())
            }
            "restorepurchases", "restore" -> appComponent.purchaseModel.restorePurchases()
            "mydeviceisrooted" -> appComponent.lockScreenManager.toggleUseWorkaround()
            "swapaglance" -> {
                appComponent.screenController.screen.reloadChildren()
                appComponent.atAGlancePresenter.refreshWidgets()
            }
            "screenshot" -> {
                // Toggles the overlay view: a second run of the command removes the overlay the
                // first run added.
                val listener = rootView.findViewById<View>(R.id.screenshot_listener)
                if (listener != null) {
                    rootView.removeView(listener)
                } else {
                    val l = layoutInflater.inflate(R.layout.screenshot_listener, rootView, false)
                    rootView.addView(l)
                    // Each tap waits two seconds in appComponent's coroutine scope before
                    // ScreenshotHelper is constructed with the root view.
                    l.setOnClickListener {
                        appComponent.launch {
                            delay(2000)
                            ScreenshotHelper(appComponent, this@HomeActivity, rootView)
                        }
                    }
                }
                appComponent.screenController.screen.reloadChildren()
            }
            "demo" -> {
                DeviceState.enableDemoMode()
                appComponent.screenController.screen.reloadChildren()
            }
            "pro" -> {
                appComponent.purchaseModel.resetTrial()
                openPurchasePro()
            }
            "dumpusage" -> DialogUtil.showUsageDump(appComponent, this)
            "onboarding" -> MenuItemsDialog(appComponent, true)
            "bundlecharacters" -> {
                // Grouping is treated as on when the preference has never been written.
                val groupLetters = appComponent.preferences.getBoolean(SP_GROUP_SIMILAR_LETTERS, true)
                Toast.makeText(
                    this,
                    if (groupLetters) getString(R.string.hidden_command_remove) else "Character bundling enabled",
                    Toast.LENGTH_SHORT
                ).show()
                // When grouping is already on, only the toast is shown and the method returns
                // early, so the preference is left unchanged and the closing toast is skipped.
                if (groupLetters) {
                    return true
                }
                // Otherwise, two seconds later, the flipped value is written with commit so that
                // it is stored synchronously before restartApp runs.
                Handler().postDelayed(
                    {
                        val editor = appComponent.preferences.edit()
                        editor.putBoolean(SP_GROUP_SIMILAR_LETTERS, !groupLetters)
                        editor.commit()
                        LauncherUtil.restartApp(this)
                    },
                    2000
                )
            }
            "roundicon", "roundicons" -> {
                // Flips the current round-icon state and commits it synchronously, then rebuilds
                // app icon info and reloads the screen so the new shape is used.
                val useRoundIcons = appComponent.iconManager.useRoundIcons
                val editor = appComponent.preferences.edit()
                editor.putBoolean(SP_USE_ROUND_ICONS, !useRoundIcons)
                editor.commit()
                ReinitItemInfoTask(appComponent, ReinitItemInfoTask.ReinitType.APP_ICONS, false)
                appComponent.screenController.screen.reloadChildren()
            }
            "ibims1toolbar" -> {
                appComponent.screenController.screen.markDirty()
                appComponent.screenController.appearance.showToolbarTest()
            }
            "usagedump" -> DialogUtil.showUsageDump(appComponent, this)
            "ordernumber", "orders", "order", "receipts", "receipt" -> appComponent.purchaseModel.showPurchaseHistory(this)
            "widgetfilled" -> {
                appComponent.widgetManager.updateHomeWidgetAlignment(1)
                appComponent.screenController.screen.reloadChildren()
            }
            "widgetdefault" -> {
                appComponent.widgetManager.updateHomeWidgetAlignment(0)
                appComponent.screenController.screen.reloadChildren()
            }
            "ordernumbers", "purchase", "purchases" -> appComponent.purchaseModel.showPurchaseHistory(this)
            "clearpurchases" -> appComponent.purchaseModel.clearPurchases()
            "notification", "notifications" -> NotificationDialogs.showAccessPromptDialog(appComponent.notificationManager, appComponent)
            "legacycalendar" -> {
                // Toggles the value with a default of false; apply is enough because no restart
                // follows.
                val prefs = appComponent.preferences
                val newValue = !prefs.getBoolean(SP_CALENDAR_OPEN_DIRECTLY, false)
                val editor = prefs.edit()
                editor.putBoolean(SP_CALENDAR_OPEN_DIRECTLY, newValue)
                editor.apply()
                appComponent.screenController.screen.reloadChildren()
            }
            "uploadicons" -> IconUploader.upload(applicationContext, true)
            "clearlocation" -> appComponent.atAGlancePresenter.getWeather()?.clearStoredLocation()
            else -> {
                // Handles commands of the form resize.padding.mode. Dots survive the whitespace
                // removal, so "resize.20.1" splits into three parts and gives padding 20 and mode
                // 1. Any other prefix, part count or non-integer part returns false.
                val split = command.split(".")
                if (split[0] != "resize") {
                    return false
                }
                if (split.size != 3) {
                    return false
                }
                val padding = split[1].toIntOrNull() ?: return false
                val mode = split[2].toIntOrNull() ?: return false
                // The padding is stored and saved regardless of the widget. The mode applies only
                // when the current widget item is a WidgetResizer, whose size is then persisted on
                // the Default dispatcher, off the main thread.
                appComponent.layoutCalculator.favoritesTopPadding = padding
                appComponent.layoutCalculator.savePaddingPercentage()
                val item = appComponent.feed.widgetNode.currentItem
                (item as? WidgetResizer)?.let { resizer ->
                    resizer.resizeMode = mode
                    appComponent.launch(Dispatchers.Default) { resizer.persistSize() }
                }
                appComponent.screenController.screen.reloadChildren()
            }
        }
        // Every branch that does not return early ends here, showing a confirmation toast and
        // reporting the command as handled.
        Toast.makeText(this, "\ud83d\udca1", Toast.LENGTH_SHORT).show()
        return true
    }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Layout direction, orientation and theme are set before setContentView so the inflated
        // views pick them up.
        super.onCreate(savedInstanceState)

        ViewStyler.updateLayoutDirection(resources)
        setOrientationLocked(!resources.getBoolean(R.bool.allow_rotation))
        setTheme(appComponent.wallpaperThemeManager.themeStyle)
        setContentView(R.layout.activity_home)

        // Both helpers are assigned before bindViews because the listeners it installs call
        // presenter. core can only be read after bindViews has created homeController.
        insetsHelper = appComponent.layoutCalculator
        presenter = appComponent.homeKeyController
        bindViews()
        core = homeController.core
        backgroundController = BackgroundController(appComponent, this)

        // Registers core with the layout calculator; onDestroy removes it again.
        insetsHelper.addListener(core, false)
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        // The first global layout marks the views as measured, which enables updateInsets.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // Needs core, homeController, the floating button and the toolbar views, so it runs only
        // after binding.
        observeViewModel()
        appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        appComponent.purchaseModel.addPurchaseListener(this, false)
        updateStatusBarVisibility()
        presenter.onStart()
        // The widget host listens for widget updates while the home screen exists.
        appComponent.widgetManager.startListening()

        Configuration(resources.configuration)
        // Each task posted by the screen controller is handled with this activity, and the
        // activity then finishes.
        appComponent.screenController.observers.observe(this, Observer { task ->
            task.handle(this)
            finish()
        })

        // A Locale plugin edit intent that passes validation opens the contextual profile edit.
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING") {
            // The edit is forwarded only when the intent passes LocaleIntentChecker.
            if (LocaleIntentChecker.isValid(intent)) {
               appComponent.contextualProfilesManager.handleTaskerEditIntent(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen variable is sent on resume and cleared with null in onPause.
        appComponent.kustomVariableSender.sendScreenVar()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // For example, a focused window with a plain MAIN intent gives true, while the same intent
        // carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT gives false.
        if (Intent.ACTION_MAIN == intent.action) {
            // The home key counts as pressed only while the window has focus and the intent lacks
            // FLAG_ACTIVITY_BROUGHT_TO_FRONT.
            presenter.onHomeKeyPressed(this, hasWindowFocus && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.onActivityPaused(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.onActivityResumed()
    }

    override fun onPause() {
        appComponent.kustomVariableSender.sendScreenVar(null)
        super.onPause()
    }

    /**
     * Marks the activity destroyed and undoes the registrations made in onCreate: the controller,
     * the listeners, core on the layout calculator, the presenter and the widget host views.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        homeController.destroy()
        appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        appComponent.purchaseModel.removeListener(this)
        insetsHelper.removeListener(core)
        presenter.onStop()
        appComponent.widgetManager.stopAndClearViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive after destruction are dropped instead of reaching the presenter.
        if (destroyed) return
        presenter.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(i: Int, strings: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(i, strings, grantResults)
        presenter.onRequestPermissionsResult(this, i, strings, grantResults)
    }

    override fun onGlobalLayout() {
        // Runs once: it unregisters itself first and sets layoutReady even if the activity is
        // already destroyed.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true
        if (destroyed) return
        updateInsets()
        getWindowToken()?.let {
            appComponent.wallpaperThemeManager.setWallpaperOffsets(it)
        }
    }

    /**
     * Per the listener's argument order, i2 and i4 are the new top and bottom, and i6 and i8 are
     * the old ones. Nothing happens before the first global layout.
     */
    override fun onLayoutChange(v: View?, i: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int, i8: Int) {
        if (!layoutReady) return
        // Only vertical changes (top or bottom) require new insets
        if (i6 != i2 || i8 != i4) {
            updateInsets()
        }
    }

    override fun onApplyWindowInsets(v: View?, insets: WindowInsets): WindowInsets {
        // The views are updated only when the calculator reports an inset change and the first
        // layout has run. Until then the change is only recorded. The insets are returned
        // unconsumed so child views still receive them.
        if (!destroyed && insetsHelper.updateInsets(insets)) {
            if (layoutReady) {
                updateInsets()
            }
        }
        return insets
    }

    /**
     * Only the hide-status-bar key triggers work here; all other keys are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        if (SP_HIDE_STATUS_BAR == s) {
            updateStatusBarVisibility()
        }
    }

    // Insets

    private fun updateInsets() {
        // Each guideline gets new layout params only when its value differs, which avoids needless
        // layout requests.
        val topInset = insetsHelper.getTopInset()
        val bottomInset = insetsHelper.getBottomInset()

        val topParams = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (topParams.guideBegin != topInset) {
            topParams.guideBegin = insetsHelper.getTopInset()
            topGuideline.layoutParams = topParams
        }

        val bottomParams = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != bottomInset) {
            bottomParams.guideEnd = insetsHelper.getBottomInset()
            bottomGuideline.layoutParams = bottomParams
        }

        // extraBottom is the bottom inset plus 8dp, capped by the gesture inset. With density
        // 2.75, a bottom inset of 66 and a gesture inset of 66: 22 + 66 = 88, capped to 66.
        // extraTop is 2.5 times the top inset, capped the same way.
        val extraBottom = minOf((insetsHelper.density * 8f).toInt() + bottomInset, insetsHelper.getSystemGestureBottomInset())
        val extraTop = minOf((topInset * 2.5).toInt(), insetsHelper.getSystemGestureTopInset())
        homeController.setInsets(topInset, extraBottom)

        val scrimTopParams = scrimTop.layoutParams
        scrimTopParams.height = extraTop
        scrimTop.layoutParams = scrimTopParams

        // The bottom scrim is shown only when the bottom inset is taller than
        // max_gesture_nav_bar_size; otherwise it is GONE and keeps its old height.
        val hasNav = bottomInset > getDimensionValue(this, R.dimen.max_gesture_nav_bar_size)
        scrimBottom.visibility = if (hasNav) View.VISIBLE else View.GONE
        if(hasNav) {
            val scrimBottomParams = scrimBottom.layoutParams
            scrimBottomParams.height = extraBottom
            scrimBottom.layoutParams = scrimBottomParams
        }

        // The top scrollbar margin is 1.5 times the top inset, for example 70 becomes 105. The
        // bottom margin matches the bottom scrim only when that scrim is shown.
        scrollView.setScrollbarLengths(
            (topInset * 1.5f).toInt(),
            if (hasNav) extraBottom else 0
        )

        // The calculator receives the current root height before the toolbar height is read from
        // it.
        insetsHelper.updateLayout(rootView.height)

        val toolbarParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        // The toolbar height is the calculator's total toolbar height minus its vertical box
        // margin.
        toolbarParams.height = insetsHelper.getToolbarTotalHeight() - insetsHelper.toolbarBoxMarginVertical
        toolbar.layoutParams = toolbarParams

        // The clip depends on the toolbar geometry just changed, so it is recomputed after the
        // toolbar params are set.
        updateScrollClip()

        rootView.requestLayout()
        rootView.invalidate()
    }

    private fun updateScrollClip() {
        var clip: Rect? = null
        // While search is active, the list is clipped from the toolbar's vertical middle down; a
        // toolbar at y 70 with height 140 gives a clip top of 140. A null clip removes clipping.
        if (searchActive) {
            val top = (toolbar.y + toolbar.height / 2.0f).toInt()
            clip = Rect(0, top, scrollView.width, scrollView.height)
        }
        scrollView.clipBounds = clip
    }

    // Initialization

    private fun observeViewModel() {
        // Null list and loading emissions are ignored.
        val vm = appComponent.dialogs
        vm.itemsLive.observe(this, Observer { list ->
            list?.let(core::updateAppList)
        })
        vm.loadingLive.observe(this, Observer { loading ->
            loading?.let(core::setLoading)
        })

        val appearance = appComponent.screenController.appearance
        appearance.titleLive.observe(this, Observer { title ->
            val visible = title != null
            if (visible) {
                toolbarText.text = title
            }
            animateToolbar(visible)
        })
        appearance.visibleLive.observe(this, Observer { visible ->
            searchView.visibility = if (visible == true) View.VISIBLE else View.GONE
        })
        appearance.enabledLive.observe(this, Observer { enable ->
            if (enable == null) return@Observer
            val bar = supportActionBar
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(enable)
                bar.setHomeButtonEnabled(enable)
            }
        })
        appearance.iconLive.observe(this, Observer { icon ->
            val d = icon?.drawable
            val hadDrawable = fab.drawable != null
            val hasDrawable = d != null
            fab.setImageDrawable(d)
            if (!hadDrawable) {
                if (hasDrawable) {
                    fab.show()
                } else {
                    fab.hide()
                }
            } else if (hasDrawable) {
                // Hide first so the new icon appears with the show animation
                fab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                    override fun onHidden(fab: FloatingActionButton) {
                        try {
                            // The button is reshown only if the activity is alive and the
                            // appearance still wants it visible; failures are reported rather than
                            // thrown from the animation callback.
                            if (!destroyed && appearance.isVisible) {
                                this@HomeActivity.fab.show()
                            }
                        } catch (ex: Exception) {
                            ErrorReporter.report(ex)
                        }

                    }
                })
            } else {
                fab.hide()
            }
        })

        appComponent.wallpaperThemeManager.themeColors.observe(this, Observer { colors ->
            if (colors != null) {
                ViewStyler.tintBackground(colors.backgroundColor, toolbar)
                toolbarText.setTextColor(colors.foregroundColor)
                DrawableCompat.setTint(backIcon, colors.foregroundColor)
                DrawableCompat.setTint(overflowIcon, colors.foregroundColor)
                searchView.setTextColors(colors.accentColor, colors.foregroundColor)
                core.setColors(colors.backgroundColor, colors.foregroundColor)
                appComponent.screenController.appearance.applyFabColors(fab, colors.accentColor, colors.backgroundColor)
            }
        })

        val eventBus = appComponent.eventBus
        eventBus.bottomBarVisibleLive.observe(this, Observer { visible ->
            visible?.let { homeController.setBottomBarVisible(it) }
        })
        // The event bus registers its own action observers against this activity.
        eventBus.observeActions(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // Throws if no action bar exists after setSupportActionBar.
        val bar = supportActionBar ?: throw RuntimeException()

        backIcon = ViewStyler.mutateDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)!!)
        overflowIcon = ViewStyler.mutateDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_more_vert_white_24dp)!!)
        bar.setHomeAsUpIndicator(backIcon)
        toolbar.overflowIcon = overflowIcon
        // The navigation arrow returns to the search panel.
        toolbar.setNavigationOnClickListener {
            if (!destroyed) {
                presenter.showSearch()
            }
        }

        toolbarText = findViewById(R.id.toolbar_text)
        // On focus, the custom icon panel opens its icon search and the all-apps panel refreshes.
        // On losing focus while the event bus is inactive, the search panel returns to search only
        // if the screen reports search as available, and the icon search panel only if its text is
        // empty.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (destroyed) return@setOnQueryTextFocusChangeListener
            if (hasFocus) {
                if (appComponent.screenController.getCurrentPanel() === ItemKey.CUSTOM_ICON) {
                    (appComponent.screenController.screen as SelectCustomIconScreen).openIconSearch()
                } else if (appComponent.screenController.getCurrentPanel() === ItemKey.ALL) {
                    appComponent.screenController.refresh()
                }
            } else if (!appComponent.eventBus.isActive) {
                if (appComponent.screenController.getCurrentPanel() === ItemKey.SEARCH) {
                    if ((appComponent.screenController.screen as SearchScreen).isSearchAvailable) {
                        presenter.showSearch()
                    }
                } else if (appComponent.screenController.getCurrentPanel() === ItemKey.CUSTOM_ICON_SEARCH) {
                    if ((appComponent.screenController.screen as IconSearchItem).isSearchTextEmpty()) {
                        presenter.showSearch()
                    }
                }
            }
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submits are consumed only on the search panel; elsewhere, returning false leaves
                // them to the SearchView. For "/pro", runSecretCommand receives "pro". An
                // unrecognised command falls through to clearSearch.
                if (appComponent.screenController.getCurrentPanel() !== ItemKey.SEARCH) return false
                // Queries starting with '/' are hidden commands
                if (!TextUtils.isEmpty(query) && query!![0] == '/' && runSecretCommand(query.substring(1))) return true
                appComponent.screenController.clearSearch()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (destroyed) return true
                // Typed text is forwarded only while the event bus is active; a null text is sent
                // as an empty string.
                val searchShown = appComponent.eventBus.isActive
                if (searchShown) {
                    val key = appComponent.screenController.getCurrentPanel()
                    val safe: String = newText ?: ""
                    if (key === ItemKey.SEARCH) {
                        val screen = appComponent.screenController.screen as SearchScreen
                        screen.updateQuery(safe)
                    } else if (key === ItemKey.CUSTOM_ICON_SEARCH) {
                        val screen = appComponent.screenController.screen as IconSearchItem
                        screen.setSearchText(safe)
                    }
                }
                return true
            }
        })
        searchView.setOnCloseListener {
            // Returns false on every path, so the SearchView always performs its default close.
            // The presenter returns to search only on the search panel while the event bus is
            // inactive.
            if (destroyed || appComponent.screenController.getCurrentPanel() !== ItemKey.SEARCH) false
            else if (appComponent.eventBus.isActive) false
            else {
                presenter.showSearch()
                false
            }
        }
        appComponent.eventBus.actionLive.observe(this, Observer { visible ->
            if (destroyed || visible == null) return@Observer
            // Retries once if the iconified state did not take. For visible true,
            // setIconified(false) is called, and if isIconified still reports true it is called
            // again. The title text is shown only while the field is collapsed.
            searchView.setIconified(!visible)
            if (searchView.isIconified() == visible) {
                searchView.setIconified(!visible)
            }
            toolbarText.visibility = if (searchView.isIconified()) View.VISIBLE else View.GONE
        })
    }

    private fun animateToolbar(visible: Boolean) {
        // A request that matches the current state does nothing, so an already running slide is
        // not restarted.
        if (searchActive == visible) return

        searchActive = visible
        updateScrollClip()

        if (visible) {
            if (appComponent.screenController.getCurrentPanel() === ItemKey.SEARCH) {
                // Opening the toolbar on the search panel also marks the action dialog as shown on
                // the event bus.
                appComponent.eventBus.setActionDialogShown(true)
            }
            // Slides in from above by the toolbar's bottom coordinate over 300 ms. Hiding takes
            // 250 ms, is skipped when the toolbar is already not visible, and ends INVISIBLE so
            // the toolbar keeps its layout size.
            val anim = TranslateAnimation(0f, 0f, (-toolbar.bottom).toFloat(), 0f)
            anim.setDuration(300)
            anim.interpolator = AppDispatchers.accelerate()
            toolbar.startAnimation(anim)
            toolbar.visibility = View.VISIBLE
        } else {
            closeOptionsMenu()
            if (toolbar.visibility == View.VISIBLE) {
                val a = TranslateAnimation(0f, 0f, 0f, (-toolbar.bottom).toFloat())
                a.duration = 250
                a.interpolator = AppDispatchers.decelerate()
                a.setAnimationListener(object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation?) {
                        if (!destroyed) {
                            toolbar.visibility = View.INVISIBLE
                        }
                    }
                })
                toolbar.startAnimation(a)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        scrollView = rootView.findViewById(R.id.scroll_view)
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        val list: RecyclerView = scrollView.findViewById(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        topGuideline = rootView.findViewById(R.id.guideline_top)
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom)

        toolbar = rootView.findViewById(R.id.toolbar)
        searchView = toolbar.findViewById<CustomSearchView>(R.id.toolbar_search_view)
        // Only the long-press and fling callbacks do anything; the others return false so the
        // button's normal click handling still applies.
        val flingDetector = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onDown(motionEvent: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(motionEvent: MotionEvent) {
                //no-op
            }

            override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(motionEvent: MotionEvent, motionEvent1: MotionEvent, v: Float, v1: Float): Boolean {
                return false
            }

            override fun onLongPress(motionEvent: MotionEvent) {
                appComponent.screenController.onLongPressed()
            }

            override fun onFling(motionEvent: MotionEvent, motionEvent1: MotionEvent, v: Float, v1: Float): Boolean {
                // Counts as an upward fling when the vertical velocity is negative and larger in
                // size than the horizontal one; for example, v = 300 and v1 = -1200 qualifies. The
                // event is consumed only if the screen controller can drop.
                if (v1 < 0 && -v1 > abs(v))  {
                    return !destroyed && appComponent.screenController.canDrop()
                }
                return false
            }
        })

        flingDetector.setIsLongpressEnabled(true)
        fab.setOnClickListener {
            if (!destroyed) {
                appComponent.screenController.openFab()
            }
        }
        // The touch listener returns the detector's result, so a plain tap is not consumed and
        // still reaches the click listener.
        fab.setOnTouchListener { _, event -> flingDetector.onTouchEvent(event) }

        scrimBottom = rootView.findViewById(R.id.scrim_view_bottom)
        scrimTop = rootView.findViewById(R.id.scrim_view_top)
        setupScrims(scrimTop, scrimBottom)
        setupToolbar()

        homeController = ScrollbarController(appComponent, list, scrollView, scrollbarHandle, toolbar)
    }

    fun openSettings() {
        // The opened flag is written only the first time; after that the preference is left alone.
        if (!appComponent.preferences.getBoolean(SP_SETTINGS_OPENED, false)) {
            val editor = appComponent.preferences.edit()
            editor.putBoolean(SP_SETTINGS_OPENED, true)
            editor.apply()
        }
        appComponent.analytics.logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        // Settings slides in from the bottom while the home screen slides out at the top.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    fun closeKeyboard(show: Boolean) {
        // With true the hide is deferred to a main-dispatcher coroutine; with false it runs
        // immediately.
        if (show) {
            launch(Dispatchers.Main) {
                hideKeyboard()
            }
        } else {
            hideKeyboard()
        }
    }

    private fun updateStatusBarVisibility() {
        // The status bar is hidden only when the preference is on and the purchase state is
        // subscribed; either one alone leaves it visible.
        setStatusBarHidden(appComponent.preferences.getBoolean(SP_HIDE_STATUS_BAR, false) && appComponent.purchaseModel.getState().isSubscribed)
    }
}
