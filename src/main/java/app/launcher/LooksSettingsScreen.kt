/*
 * Builds the "looks" settings sub-screen and handles the clicks and seek events from its
 * preferences. Four rows are kept in lateinit fields while the screen is built, so their summaries
 * can be refreshed later from the launcher's icon pack, font and wallpaper theme managers. Most
 * clicks act at once or add their key to the settings controller's pendingKeys, and every click
 * returns false. The icon size and hide-labels rows also record their key in changedKeys.
 * buildScreen must run before any refresh method, because that is where the lateinit fields get
 * their values.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.settings.setHeaderEnabled
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter.ViewHolder
import de.Maxr1998.modernpreferences.preferences.CategoryHeader
import de.Maxr1998.modernpreferences.preferences.CollapsePreference
import de.Maxr1998.modernpreferences.preferences.SeekBarPreference
import de.Maxr1998.modernpreferences.preferences.SwitchPreference

class LooksSettingsScreen(
    private val settings: SettingsController
) : Preference.OnClickListener, SeekBarPreference.OnSeekListener {
    /**
     * Read once from the controller, so every handler here uses the same launcher core.
     */
    private val launcher: LauncherCore = settings.launcher
    /**
     * Receives the keys of the prefs changed in this screen: only the icon size and hide-labels
     * keys are added, once per event.
     */
    val changedKeys = CallbackRegistry<String>()

    /**
     * Assigned inside buildScreen's apply blocks; a refresh called before buildScreen throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iconPackPref: Preference
    private lateinit var fontPref: Preference
    private lateinit var colorModePref: Preference
    private lateinit var onWallpaperColorPref: Preference

    fun buildScreen(parent: PreferenceScreen.Builder) {
        val screen = PreferenceScreen.Builder(parent, "key_screen_looks").apply {
            titleRes = R.string.pref_category_look
            summaryRes = R.string.pref_category_look_summary
            iconRes = R.drawable.ic_outline_brush_24px
            setHeaderEnabled(false)
            addPreferenceItem(Preference("key_icon_pack").apply {
                titleRes = R.string.pref_icon_pack
                iconRes = R.drawable.ic_outline_squircle_24dp
                // The qualified this is needed because inside apply a bare this is the Preference,
                // not this listener.
                clickListener = this@LooksSettingsScreen
                iconPackPref = this
            })
            // onSeek matches this exact key string, so a rename here must be made there too.
            addPreferenceItem(SeekBarPreference("dralalio.launcher.key.ICON_SIZE_TYPE").apply {
                titleRes = R.string.pref_icon_size
                iconRes = R.drawable.ic_outline_scale_24dp
                // Together with max = 6 this gives eight positions, -1 through 6, and the position
                // is handed to setIconSizeType unchanged.
                min = -1
                max = 6
                default = launcher.iconManager.iconSizeType
                // An empty formatter shows no value label next to the bar.
                formatter = { "" }
                seekListener = this@LooksSettingsScreen
            })
            addPreferenceItem(Preference("key_change_font").apply {
                titleRes = R.string.pref_font
                iconRes = R.drawable.ic_outline_font_24dp
                badgeRes = R.string.pro_badge
                summary = launcher.fontManager.fontName
                clickListener = this@LooksSettingsScreen
                fontPref = this
            })
            addPreferenceItem(Preference("key_background_color_mode").apply {
                titleRes = R.string.pref_background_color_mode
                iconRes = R.drawable.ic_outline_dark_theme
                clickListener = this@LooksSettingsScreen
                colorModePref = this
            })
            addPreferenceItem(Preference("key_change_wallpaper").apply {
                titleRes = R.string.wallpaper_button_text
                iconRes = R.drawable.ic_outline_image_24px
                clickListener = this@LooksSettingsScreen
            })
            // also adds the collapse row to the outer screen first, then apply fills it, so the
            // addPreferenceItem calls inside go into the collapsed group.
            CollapsePreference(this, "advanced").also { addPreferenceItem(it) }.apply {
                titleRes = R.string.pref_advanced
                addPreferenceItem(CategoryHeader("key_category_looks_advanced").apply {
                    titleRes = R.string.pref_advanced
                    includeInCollapseSummary = false
                })
                addPreferenceItem(Preference("key_wallpaper_folder").apply {
                    titleRes = R.string.pref_wallpaper_collection
                    clickListener = this@LooksSettingsScreen
                })
                addPreferenceItem(Preference("key_on_wallpaper_color_mode").apply {
                    titleRes = R.string.pref_on_wallpaper_color_mode
                    clickListener = this@LooksSettingsScreen
                    onWallpaperColorPref = this
                })
                // These two switches report checked changes to the settings controller, not to
                // this class, so onClick never sees their keys.
                addPreferenceItem(SwitchPreference("dralalio.launcher.key.HIDE_STATUS_BAR").apply {
                    titleRes = R.string.pref_hide_status_bar
                    badgeRes = R.string.pro_badge
                    checkedChangeListener = settings
                })
                addPreferenceItem(SwitchPreference("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME").apply {
                    titleRes = R.string.pref_hide_scrollbar
                    summaryRes = R.string.pref_hide_scrollbar_description
                    checkedChangeListener = settings
                })
                addPreferenceItem(SwitchPreference("dralalio.launcher.key.HIDE_DESKTOP_LABELS").apply {
                    titleRes = R.string.pref_hide_favorites_labels
                    summaryRes = R.string.pref_hide_favorites_labels_summary
                    // This switch sends its clicks here instead, so the home labels refresh in the
                    // onClick branch for this key.
                    clickListener = this@LooksSettingsScreen
                })
                clearContext()
            }
            // Runs after every row is created, including onWallpaperColorPref inside the collapse
            // block, so all three fields are already set.
            refreshIconPackSummary()
            refreshColorModeSummary()
            refreshOnWallpaperColorSummary()
        }
        parent.addPreferenceItem(screen.build())
    }

    fun refreshColorModeSummary() {
        colorModePref.summary = launcher.wallpaperThemeManager.backgroundColorSummary
        // Changing the summary alone does not redraw the row; requestRebind asks for the shown
        // view to be bound again.
        colorModePref.requestRebind()
    }

    fun refreshIconPackSummary() {
        iconPackPref.summary = launcher.iconPackManager.getIconPackLabel()
        iconPackPref.requestRebind()
    }

    fun refreshFontSummary() {
        fontPref.summary = launcher.fontManager.fontName
        fontPref.requestRebind()
    }

    fun refreshOnWallpaperColorSummary() {
        onWallpaperColorPref.summary = launcher.wallpaperThemeManager.textColorSummary
        onWallpaperColorPref.requestRebind()
    }

    /**
     * Only the icon size key is handled; any other key throws SwitchCaseException. Returning true
     * accepts the new value.
     */
    override fun onSeek(pref: SeekBarPreference, host: ViewHolder?, size: Int): Boolean = when (pref.key) {
        "dralalio.launcher.key.ICON_SIZE_TYPE" -> {
            launcher.iconManager.setIconSizeType(size)
            // A new icon size means the home screen is rebuilt, not just redrawn.
            launcher.eventBus.requestRecreateHome()
            changedKeys.add("dralalio.launcher.key.ICON_SIZE_TYPE")
            launcher.analytics.logEvent("pref_icon_size")
            true
        }
        else -> throw SwitchCaseException(pref.key)
    }

    /**
     * Every branch returns false; keys with no branch throw SwitchCaseException.
     */
    override fun onClick(pref: Preference, host: ViewHolder): Boolean = when (pref.key) {
        "key_icon_pack" -> {
            launcher.iconPackManager.showIconPackPicker()
            false
        }
        "key_change_wallpaper" -> {
            launcher.analytics.logEvent("menu_open_wallpaper")
            // The wallpaper action is left to the controller, which reads pendingKeys later.
            settings.pendingKeys.add("key_change_wallpaper")
            false
        }
        "key_change_font" -> {
            // The key is only queued if runIfPro runs the block, so without it the click does
            // nothing beyond returning false.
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
            // The link text comes from a string resource; the row's view is passed along with the
            // context.
            WebLinkOpener.openUrlFromResource(settings.launcher.context, R.string.wallpaper_collection_link, host.itemView)
            launcher.analytics.logEvent("pref_wp_folder")
            false
        }
        "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> {
            // The switch has stored its own state before this runs; the home favorites read it
            // again and show or hide their labels.
            launcher.screenController.homeScreen.refreshHideLabels(true)
            changedKeys.add("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
            false
        }
        else -> throw SwitchCaseException(pref.key)
    }

}
