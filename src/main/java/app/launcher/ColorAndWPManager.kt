/*
 * Keeps the launcher's light/dark background mode, text colour and wallpaper state in step with
 * stored preferences and the system wallpaper, and opens the dialogs and picker that change them.
 * Background and text modes are stored as ints and resolved through applyNightMode and
 * updateDarkText, both of which also read wallpaper-derived flags. loadWallpaperColors writes new
 * wallpaper results to preferences first, then re-runs only the resolvers whose input changed,
 * then publishes the wallpaper. Observers receive results through the themeColors,
 * selectedWallpaper and wallpaperUpdates LiveData.
 */
package app.launcher

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.Terminable
import dralalio.launcher.dialog.ItemSelectionDialog
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.util.isPackageInstalled
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Background modes: 0 system/automatic, 1 light, 2 dark, 3 hybrid.
// Text modes: 0 follows the wallpaper, 1 light, 2 dark.
// The id -1 in the background dialog is the "use black as dark theme" switch.
@Suppress("DEPRECATION")
open class ColorAndWPManager(val host: AppComponent) : Terminable {

    companion object {

        /**
         * The bounds always start at the origin and take their size from the default display's
         * metrics, which exclude system decoration areas that getRealSize would include.
         */
        private fun computeWindowBounds(activity: Activity): Rect {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        /**
         * Reads the night bit from the context's current configuration, so it reflects whatever
         * night mode AppCompat has already applied to that context.
         */
        fun isNightMode(context: Context): Boolean =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        fun isLightTheme(context: Context): Boolean = !isNightMode(context)

        /** True when the dark theme is showing on pure black. */
        fun getUseBlackAsDarkTheme(context: Context): Boolean =
            isNightMode(context) && LauncherApplication.getOrCreateLauncherComponent(context).wallpaperThemeManager.useBlackAsDarkTheme

        /**
         * On API 27 and above a BlackThemeManager is returned, which must be a subclass since the
         * return type is ColorAndWPManager.
         */
        fun create(appComponent: AppComponent): ColorAndWPManager =
            if (SdkLevels.hasApi27) BlackThemeManager(appComponent)
            else ColorAndWPManager(appComponent)
    }

    private val context = host.context
    private val prefs = host.preferences

    /**
     * Both mode getters read preferences on every access, so they always see the last value a
     * dialog wrote.
     */
    val darkBackgroundMode: Int
        get() = prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)
    val darkTextMode: Int
        get() = prefs.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)

    /**
     * The initial value is read straight from preferences without going through the setter, so
     * construction neither publishes an update nor touches the selection.
     */
    var currentWallpaper = Wallpaper.load(prefs) ?: Wallpaper.defaultFor(context)
        set(wallpaper) {
            // The comparison must run before field is overwritten, because it checks whether the
            // selection still points at the old wallpaper.
            val isWallpaperSelected = selectedWallpaper.value == field
            field = wallpaper
            wallpaperUpdates.value = wallpaper
            // Keep the selection in sync when it pointed at the previous wallpaper
            if (isWallpaperSelected) updateSelectedWallpaper(wallpaper)
        }

    private val isWallpaperDarkBackground: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)
    private val isWallpaperDarkText: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)
    /**
     * Below API 24 there is no policy check, so setting a wallpaper is treated as allowed.
     */
    private val isWallpaperSetAllowed: Boolean
        get() = if (SdkLevels.hasApi24) wallpaperManager.isSetWallpaperAllowed else true

    /**
     * Cached at construction and afterwards changed only through saveUseBlackAsDarkTheme, which
     * writes the field and the preference together.
     */
    private var useBlackAsDarkTheme = prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
    /**
     * Only updateDarkText assigns this, so it holds the resolved colour, never the raw mode.
     */
    var darkText = false
        private set

    val settingsThemeRes: Int
        @StyleRes
        get() = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

    val detailsThemeRes: Int
        @StyleRes
        get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    /**
     * For example, mode 2 with the black switch on yields the dark label joined to the black-theme
     * label through the concatenation_dot format.
     */
    val backgroundColorSummary: CharSequence
        get() = getBackgroundColorLabel(darkBackgroundMode).run {
            if (useBlackAsDarkTheme) {
                context.getString(
                    R.string.concatenation_dot,
                    this,
                    context.getText(R.string.pref_use_black_as_dark_theme)
                )
            } else this
        }

    val textColorSummary: CharSequence
        get() {
            val mode = darkTextMode
            val modeCurrentLabel = getTextColorLabel(mode)

            // Modes 1 and 2 already name the colour; only mode 0 appends what the wallpaper
            // resolved to, e.g. the automatic label plus the dark label when darkText is true.
            if (mode != 0) return modeCurrentLabel

            val wallpaperModeAction =
                if (darkText) R.string.text_color_dark else R.string.text_color_light
            return context.getString(
                R.string.concatenation_dot, modeCurrentLabel,
                context.getString(wallpaperModeAction)
            )
        }

    /**
     * Picks one of four styles from the two flags: black theme on or off, crossed with dark text
     * on or off.
     */
    val themeStyle: Int @StyleRes get() = if (useBlackAsDarkTheme) {
        if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
        else R.style.BaseHomeTheme_Extras_Colors_Black
    } else {
        if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText
        else R.style.BaseHomeTheme_Extras_Colors
    }

    val wallpaperManager: WallpaperManager =
        WallpaperManager.getInstance(context)

    /**
     * Called from terminate; overrides must call super.
     */
    @CallSuper
    protected open fun onColorsChanged() {}

    private fun getBackgroundColorLabel(bgMode: Int): CharSequence =
        when (bgMode) {
            1 ->
                context.getText(R.string.background_color_light)
            2 ->
                context.getText(R.string.background_color_dark)
            // Mode 0 is labelled by API level: system on 29+, hybrid on 28, automatic below,
            // matching how applyNightMode resolves mode 0 on those levels.
            0 -> when {
                SdkLevels.hasApi29 -> context.getText(R.string.background_color_system)
                SdkLevels.hasApi28 -> context.getText(R.string.background_color_hybrid)
                else -> context.getText(R.string.background_color_automatic)
            }
            3 ->
                context.getText(R.string.background_color_hybrid)
            else -> throw SwitchCaseException(bgMode)
        }

    private fun getTextColorLabel(textMode: Int): CharSequence =
        when (textMode) {
            1 -> context.getText(R.string.text_color_light)
            2 -> context.getText(R.string.text_color_dark)
            0 -> context.getText(R.string.text_color_automatic)
            else -> throw SwitchCaseException(textMode)
        }

    /**
     * For modes 0 and 3 the result is MODE_NIGHT_YES only when the wallpaper is dark and not (API
     * 29+ with mode 0); otherwise it is FOLLOW_SYSTEM on API 28+ or NO below. E.g. API 29, mode 3,
     * dark wallpaper gives YES; API 29, mode 0 gives FOLLOW_SYSTEM; API 27, mode 0, light
     * wallpaper gives NO.
     */
    private fun applyNightMode() {
        val mode = darkBackgroundMode
        val automaticMode = AppCompatDelegate.MODE_NIGHT_YES.takeUnless {
            (SdkLevels.hasApi29 && mode != 3) ||
                !isWallpaperDarkBackground
        } ?: if (SdkLevels.hasApi28) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else AppCompatDelegate.MODE_NIGHT_NO

        val nightMode = when (mode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            0, 3 -> automaticMode
            else -> throw SwitchCaseException(mode)
        }

        // This sets AppCompat's process-wide default, so it affects every AppCompat activity, not
        // just the caller.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * The parameter lets the text dialog resolve a newly picked mode before it is saved; the
     * default reads the stored mode.
     */
    private fun updateDarkText(mode: Int = darkTextMode) {
        darkText = when (mode) {
            1 -> false
            2 -> true
            0 -> isWallpaperDarkText
            else -> throw SwitchCaseException(mode)
        }
        // Dark text sits on light boxes; light text on dark ones (black with the black theme).
        val colors = if (darkText) ThemeColors(0xFFFFFFFF.toInt(), 0xDE000000.toInt(), 0xFF2979FF.toInt())
        else ThemeColors(if (useBlackAsDarkTheme) 0xFF000000.toInt() else 0xFF303030.toInt(), 0xFFFFFFFF.toInt(), 0xFF2979FF.toInt())
        // postValue lets this run from any thread, but observers receive the colours only on a
        // later main-thread pass, not synchronously.
        themeColors.postValue(colors)
    }

    /**
     * The field changes at once while apply writes to disk asynchronously, so getters on this
     * instance see the new value immediately.
     */
    private fun saveUseBlackAsDarkTheme(value: Boolean) {
        this.useBlackAsDarkTheme = value
        prefs.edit().putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", value).apply()
    }

    fun showTextColorDialog(activity: Activity) {
        // Captured before showing so the listener can skip work when the user re-picks the stored
        // mode.
        val previousMode = darkTextMode

        host.dialogManager.show(
            ItemSelectionDialog<Int>(host) {
                setTitleRes(R.string.pref_on_wallpaper_color_mode)
                val modes = listOf(0, 1, 2)
                modes.forEach { mode -> addRadioButton(mode, title = getTextColorLabel(mode)) }
                updateSelection(previousMode)

                // Radio buttons allow one choice, so exactly one selected position is required.
                setSelectionListener(dismissOnSelect = true) { positions ->
                    require(positions.size == 1)

                    val wasDark = darkText
                    positions.single().let {
                        if (previousMode != it) {
                            updateDarkText(it)
                            prefs.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", it).apply()

                            // Home is recreated only when the resolved colour flips; switching
                            // from automatic to dark while the wallpaper already gives dark text
                            // changes nothing visible, so no recreate.
                            if (wasDark != darkText) host.eventBus.requestRecreateHome()
                        }
                    }
                }
            }
        )
    }

    fun openWallpaperPicker(activity: Activity) {
        // When device policy forbids setting a wallpaper, a toast is shown and no intent is sent.
        if (!isWallpaperSetAllowed) {
            Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
            return
        }

        // The offset extra is 1 in right-to-left layouts and 0 otherwise.
        val wallpaperIntent = Intent(Intent.ACTION_SET_WALLPAPER)
            .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (ViewStyler.isRtl()) 1 else 0)

        // The picker package from resources is targeted only when it is non-empty and installed;
        // otherwise the intent stays implicit.
        context.getString(R.string.wallpaper_picker_package)
            .takeUnless { TextUtils.isEmpty(it) }
            ?.takeIf { app -> context.packageManager.isPackageInstalled(app) }
            ?.let { wallpaperIntent.setPackage(it) }
        wallpaperIntent.sourceBounds = computeWindowBounds(activity)

        val options = ActivityOptionsCompat.makeCustomAnimation(
            context,
            R.anim.slide_in_bottom, R.anim.slide_out_top
        ).toBundle()

        // First try the targeted intent; if nothing handles it, clear the package and offer a
        // chooser; if that also fails, show a toast and log the intent.
        try {
            context.startActivity(wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
        } catch (ex: ActivityNotFoundException) {
            try {
                wallpaperIntent.setPackage(null)
                context.startActivity(
                    Intent.createChooser(
                        wallpaperIntent,
                        context.getString(R.string.wallpaper_button_text)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options
                )
            } catch (t: ActivityNotFoundException) {
                Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
                DebugLogging.log("No activity found to handle %s", wallpaperIntent.toString())
            }
        }
    }

    /**
     * A weak reference is taken so a pending dialog does not keep a finished activity alive; the
     * recreate step is skipped when it has been cleared.
     */
    fun showBackgroundColorDialog(activity: WeakReference<Activity?>) {
        val previousMode = darkBackgroundMode

        host.dialogManager.show(
            ItemSelectionDialog<Int>(host) {
                setTitleRes(R.string.pref_background_color_mode)
                addRadioButton(0, title = getBackgroundColorLabel(0))
                // Hybrid gets its own entry only on API 29+, since on API 28 mode 0 is itself
                // labelled hybrid.
                if (SdkLevels.hasApi29) addRadioButton(3, R.string.background_color_hybrid)
                addRadioButton(2, title = getBackgroundColorLabel(2))
                addRadioButton(1, title = getBackgroundColorLabel(1))
                updateSelection(previousMode)

                // The switch shares the selection list with the radios under id -1, which is how
                // the listener tells it apart.
                addSwitch(
                    value = -1,
                    titleRes = R.string.pref_use_black_as_dark_theme,
                    subtitleRes = R.string.pref_use_black_as_dark_theme_summary
                )
                if (useBlackAsDarkTheme) updateSelection(-1)

                setSelectionListener(dismissOnSelect = true) { positions ->
                    val useBlackTheme = -1 in positions
                    if (useBlackTheme != useBlackAsDarkTheme) {
                        saveUseBlackAsDarkTheme(useBlackTheme)
                        // The black setting only changes dark styles, so the activity and home are
                        // recreated only when night mode is active.
                        activity.get()?.takeIf(::isNightMode)?.run {
                            host.eventBus.requestRecreateHome()
                            recreate()
                        }
                    }

                    // Requires a radio to be selected; first throws if the only position is the
                    // switch.
                    val mode = positions.first { it != -1 }
                    if (previousMode != mode) {
                        prefs.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", mode).apply()
                        // Written before applyNightMode because that method reads the mode back
                        // from preferences.
                        applyNightMode()
                    }
                }
            }
        )
    }

    /** Colours of the home screen's toolbar, search and button; they follow the text colour. */
    class ThemeColors(val backgroundColor: Int, val foregroundColor: Int, val accentColor: Int)

    /**
     * Holds no value until updateDarkText first posts one from init.
     */
    val themeColors = MutableLiveData<ThemeColors>()

    val selectedWallpaper = MutableLiveData<Wallpaper?>()
    private val wallpaperUpdates = MutableLiveData<Wallpaper>()

    /**
     * Must stay below the LiveData declarations, since Kotlin runs initializers in order and
     * updateDarkText posts into themeColors. addReleasable registers this so terminate runs later.
     */
    init {
        host.addReleasable(this)
        applyNightMode()
        updateDarkText()
    }

    fun updateSelectedWallpaper(wallpaper: Wallpaper) {
        // Skips the write when the wallpaper is equal, so observers get no duplicate emission.
        if (wallpaper != selectedWallpaper.value) selectedWallpaper.value = wallpaper
    }

    fun sendWallpaperTap(windowToken: IBinder, point: Point) {
        // Forwards a tap at the given window coordinates to the live wallpaper, with no z value
        // and no extras.
        wallpaperManager.sendWallpaperCommand(
            windowToken, WallpaperManager.COMMAND_TAP,
            point.x, point.y, 0, null
        )
    }

    fun loadWallpaperColors(allowOptimization: Boolean) {
        WallpaperApplier(
            host, wallpaperManager, allowOptimization
        ) { wallpaperResult ->
            val isDarkModeChanged = isWallpaperDarkBackground != wallpaperResult.isDarkBackground
            val isDarkTextChanged = isWallpaperDarkText != wallpaperResult.isDarkText

            // The edit must finish before applyNightMode and updateDarkText run, because both read
            // these flags through the preference getters.
            prefs.edit {
                putInt("dralalio.launcher.key.WALLPAPER_ID", wallpaperResult.wallpaperId)
                wallpaperResult.wallpaper.save(this)

                if (isDarkModeChanged) putBoolean(
                    "dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND",
                    wallpaperResult.isDarkBackground
                )
                if (isDarkTextChanged) putBoolean(
                    "dralalio.launcher.key.WALLPAPER_DARK_TEXT",
                    wallpaperResult.isDarkText
                )
            }

            if (isDarkModeChanged) applyNightMode()
            if (isDarkTextChanged) {
                updateDarkText()
                host.eventBus.requestRecreateHome()
            }
            // Assigned last so observers of the wallpaper see it only after the colour state has
            // been updated.
            currentWallpaper = wallpaperResult.wallpaper
        }
    }

    fun setWallpaperOffsets(windowToken: IBinder) {
        try {
            // The x offset is 0 and the y offset is the middle; any exception from the wallpaper
            // service is ignored.
            wallpaperManager.setWallpaperOffsets(windowToken, .0f, 0.5f)
        } catch (ignored: Exception) { }
    }

    fun suggestWallpaperDimensions() {
        // Runs on the IO dispatcher in the host's scope; the real display size includes system
        // decoration areas, and failures are reported rather than thrown.
        host.launch(Dispatchers.IO) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            windowManager.defaultDisplay.getRealSize(size)
            try {
                wallpaperManager.suggestDesiredDimensions(size.x, size.y)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
    }

    /**
     * Open so a subclass can change how colours reload; this version passes false, so the applier
     * gets no permission to optimize.
     */
    open fun reloadWallpaperColors() = loadWallpaperColors(false)

    override fun terminate() {
        onColorsChanged()
    }
}
