package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.preferences.PKtOMbA18wJgGLjsd
import de.Maxr1998.modernpreferences.preferences.ZvZvW46rzd5TMw
import de.Maxr1998.modernpreferences.preferences.ajZALpOAuL0KMb
import de.Maxr1998.modernpreferences.preferences.v8avXzmNWoVs284N

/**
 * Builds the "looks" settings screen and handles its clicks and icon-size changes; keys it changes
 * are published through changedKeys.
 */
class LooksSettingsScreen(
    private val settings: SettingsController
) : TogglePreference.ClickListener, v8avXzmNWoVs284N.ZvZvW46rzd5TMw {
    private val launcher: LauncherCore = settings.launcher
    /**
     * Receives the key of each setting this screen changed directly, so listeners can react to it.
     */
    val changedKeys = CallbackRegistry<String>()

    /**
     * Assigned while buildScreen runs; the refresh methods must not be called before buildScreen,
     * or these lateinit fields throw.
     */
    private lateinit var iconPackPref: TogglePreference
    private lateinit var fontPref: TogglePreference
    private lateinit var colorModePref: TogglePreference
    private lateinit var onWallpaperColorPref: TogglePreference

    fun buildScreen(parent: PreferencePage.ScreenBuilder) {
        val screen = PreferencePage.ScreenBuilder(parent, "key_screen_looks").apply {
            title(R.string.pref_category_look)
            summaryRes(R.string.pref_category_look_summary)
            icon(R.drawable.ic_outline_brush_24px)
            headerVisible = false
            addPreference(TogglePreference("key_icon_pack").apply {
                title(R.string.pref_icon_pack)
                icon(R.drawable.ic_outline_squircle_24dp)
                onClick(this@LooksSettingsScreen)
                iconPackPref = this
            })
            // Icon size preference keyed by the same string the size-change handler matches on;
            // renaming one without the other makes that handler throw.
            addPreference(v8avXzmNWoVs284N("dralalio.launcher.key.ICON_SIZE_TYPE").apply {
                title(R.string.pref_icon_size)
                icon(R.drawable.ic_outline_scale_24dp)
                OJnL20wANsHuYD7h(-1)
                QyD9bn7UKjOPU56J9Z95Uw(6)
                pOINWxrfEOr4ceax7v(launcher.iconManager.iconSize)
                // Supplies an empty label for every value.
                AoZF4g6QuJv5q46UHDXPHvkKfTjM { "" }
                fQCUGfPdY42AsgqMgjZ(this@LooksSettingsScreen)
            })
            addPreference(TogglePreference("key_change_font").apply {
                title(R.string.pref_font)
                icon(R.drawable.ic_outline_font_24dp)
                badge(R.string.pro_badge)
                summary(launcher.fontHelper.fontName)
                onClick(this@LooksSettingsScreen)
                fontPref = this
            })
            addPreference(TogglePreference("key_background_color_mode").apply {
                title(R.string.pref_background_color_mode)
                icon(R.drawable.ic_outline_dark_theme)
                onClick(this@LooksSettingsScreen)
                colorModePref = this
            })
            addPreference(TogglePreference("key_change_wallpaper").apply {
                title(R.string.wallpaper_button_text)
                icon(R.drawable.ic_outline_image_24px)
                onClick(this@LooksSettingsScreen)
            })
            ajZALpOAuL0KMb(this, "advanced").also { addPreference(it) }.apply {
                title(R.string.pref_advanced)
                DjrHiIo7k12(ZvZvW46rzd5TMw("key_category_looks_advanced").apply {
                    title(R.string.pref_advanced)
                    l9Toc6cDUjN(false)
                })
                DjrHiIo7k12(TogglePreference("key_wallpaper_folder").apply {
                    title(R.string.pref_wallpaper_collection)
                    onClick(this@LooksSettingsScreen)
                })
                DjrHiIo7k12(TogglePreference("key_on_wallpaper_color_mode").apply {
                    title(R.string.pref_on_wallpaper_color_mode)
                    onClick(this@LooksSettingsScreen)
                    onWallpaperColorPref = this
                })
                DjrHiIo7k12(PKtOMbA18wJgGLjsd("dralalio.launcher.key.HIDE_STATUS_BAR").apply {
                    title(R.string.pref_hide_status_bar)
                    badge(R.string.pro_badge)
                    yqq2iyQUmkBNJnObS(settings)
                })
                DjrHiIo7k12(PKtOMbA18wJgGLjsd("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME").apply {
                    title(R.string.pref_hide_scrollbar)
                    summaryRes(R.string.pref_hide_scrollbar_description)
                    yqq2iyQUmkBNJnObS(settings)
                })
                DjrHiIo7k12(PKtOMbA18wJgGLjsd("dralalio.launcher.key.HIDE_DESKTOP_LABELS").apply {
                    title(R.string.pref_hide_favorites_labels)
                    summaryRes(R.string.pref_hide_favorites_labels_summary)
                    onClick(this@LooksSettingsScreen)
                })
                // Runs after all advanced children are added to the group.
                f5ozKJ9hRSEKrcl()
            }
            // These summaries are filled only after the preference fields above are assigned,
            // since each refresh reads one of them.
            refreshIconPackSummary()
            refreshColorModeSummary()
            refreshOnWallpaperColorSummary()
        }
        // The screen joins the parent only once fully built, refreshed summaries included.
        parent.addPreference(screen.build())
    }

    /**
     * Each refresh sets the summary and then requests a rebind so the visible row shows the new
     * text.
     */
    fun refreshColorModeSummary() {
        colorModePref.summary(launcher.colorSettings.colorModeSummary)
        colorModePref.requestRebind()
    }

    fun refreshIconPackSummary() {
        iconPackPref.summary(launcher.searchHelper.iconPackLabel)
        iconPackPref.requestRebind()
    }

    fun refreshFontSummary() {
        fontPref.summary(launcher.fontHelper.fontName)
        fontPref.requestRebind()
    }

    fun refreshOnWallpaperColorSummary() {
        onWallpaperColorPref.summary(launcher.colorSettings.onWallpaperColorSummary)
        onWallpaperColorPref.requestRebind()
    }

    /**
     * Only the icon-size key is expected here; any other key throws SwitchCaseException. The size
     * is applied before the refresh event so redrawn views use it.
     */
    override fun oQ2hYb6HQ6x2WjM4rv(pref: v8avXzmNWoVs284N, host: PreferenceListAdapter.PreferenceHost, size: Int): Boolean = when (pref.key) {
        "dralalio.launcher.key.ICON_SIZE_TYPE" -> {
            launcher.iconManager.setIconSize(size)
            launcher.eventBus.refresh()
            changedKeys.add("dralalio.launcher.key.ICON_SIZE_TYPE")
            launcher.analytics.logEvent("pref_icon_size")
            true
        }
        else -> throw SwitchCaseException(pref.key)
    }

    /**
     * Every handled branch returns false; an unknown key throws SwitchCaseException. Most branches
     * only queue the key in pendingKeys for the settings controller to act on.
     */
    override fun onPreferenceClick(pref: TogglePreference, host: PreferenceListAdapter.PreferenceHost): Boolean = when (pref.key) {
        "key_icon_pack" -> {
            IconPackManager.showGetMoreIconPacksDialog(launcher.searchHelper)
            false
        }
        "key_change_wallpaper" -> {
            launcher.analytics.logEvent("menu_open_wallpaper")
            settings.pendingKeys.add("key_change_wallpaper")
            false
        }
        "key_change_font" -> {
            // The font key is queued only inside runIfPro, so otherwise nothing is queued.
            settings.runIfPro {
                settings.pendingKeys.add(pref.key)
            }
            false
        }
        "key_background_color_mode" -> {
            settings.pendingKeys.add(pref.key)
            false
        }
        "key_on_wallpaper_color_mode" -> {
            settings.pendingKeys.add(pref.key)
            false
        }
        "key_wallpaper_folder" -> {
            WebLinkOpener.openUrlFromResource(settings.launcher.context, R.string.wallpaper_collection_link, host.view)
            launcher.analytics.logEvent("pref_wp_folder")
            false
        }
        "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> {
            // Always writes true here, whatever the current value is.
            launcher.preferencesHelper.editor.setHideDesktopLabels(true)
            changedKeys.add("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
            false
        }
        else -> throw SwitchCaseException(pref.key)
    }

}
