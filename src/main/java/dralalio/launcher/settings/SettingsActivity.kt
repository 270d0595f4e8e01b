/*
 * Runs the launcher's settings screen: a RecyclerView bound to a preference adapter, a collapsing
 * app bar whose title follows the current preference screen, and a live preview of the launcher's
 * own home item. Preference clicks arrive as keys through the settings' pendingKeys LiveData, and
 * a when block turns each key into a dialog, a picker, another screen or a finish. Changes to
 * theme keys and to the custom font preference redraw the preview. The preview needs launcherItem,
 * which onCreate loads on the IO dispatcher, so updatePreview draws nothing until that lookup
 * succeeds. Listeners registered in onCreate are removed again in onDestroy.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionManager
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.dialog.ItemSelectionDialog
import dralalio.launcher.dialog.SimpleDialogItem
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.icon.IconData
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.FontManager
import dralalio.launcher.util.LauncherComponent
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.resolveData
import dralalio.launcher.util.resolveResourceId
import dralalio.launcher.util.resolveDimension
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.rishabhharit.roundedimageview.RoundedImageView
import common.AddShortcutPage
import app.launcher.IconCallback
import app.launcher.ItemView
import app.launcher.MediaEditAction
import common.ItemClickListener
import app.launcher.HomeSection
import app.launcher.BaseItemView
import app.launcher.LaunchItem
import common.NewYearDialog
import app.launcher.HomeAction
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import common.WidgetsPage
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity(), PreferencesAdapter.OnScreenChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy, so the adapter is first fetched from component in onCreate when it is attached to the
     * recycler; onDestroy reads it again to detach the listener.
     */
    private val adapter by lazy { component.settings.preferenceScreen }

    /**
     * Database row for this launcher's own activity under the current user. It stays null until
     * the IO lookup at the end of onCreate finishes, or for good if no row matches; the icon-pack
     * observer returns early while it is null.
     */
    private var launcherApp: IconCallback? = null

    private lateinit var settingsRecycler: RecyclerView

    /**
     * Home slot item built from launcherApp's id. While it is null, updatePreview returns without
     * drawing.
     */
    private var launcherItem: LaunchItem? = null

    override lateinit var container: ViewGroup

    /**
     * Fallback toolbar title, computed once in onCreate and used by onScreenChanged when a screen
     * has neither a title resource nor a title.
     */
    private lateinit var titleText: String

    private lateinit var appBarLayout: AppBarLayout

    private lateinit var collapsingToolbar: CollapsingToolbarLayout

    private lateinit var backgroundPreview: RoundedImageView

    private lateinit var previewHolder: ViewGroup

    /**
     * Holds the preview, which onScreenChanged shows only on the "key_screen_looks" screen.
     */
    private lateinit var frameLayout: FrameLayout

    override val spec: DialogDestination
        get() {
            return DialogDestination.SETTINGS
        }

    /**
     * The base class sees the result first, then homeKeyController; the font picker launched below
     * also returns through here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        component.homeKeyController.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated layout resolves its attributes
        // from the wallpaper-dependent settings theme.
        setTheme(component.wallpaperThemeManager.settingsThemeRes)
        setContentView(R.layout.activity_settings)
        container = findViewById(R.id.dialog_root_view)
        appBarLayout = findViewById(R.id.settings_appbar)
        collapsingToolbar = findViewById(R.id.settings_collapsing_toolbar)
        settingsRecycler = findViewById<RecyclerView>(R.id.settings_recycler).apply {
            layoutAnimation = AnimationUtils.loadLayoutAnimation(this@SettingsActivity, R.anim.settings_layout_fall_down)
            adapter = this@SettingsActivity.adapter
        }
        frameLayout = findViewById(R.id.hsi_preview_container)
        backgroundPreview = findViewById(R.id.hsi_preview_background)
        previewHolder = frameLayout.findViewById(R.id.hsi_preview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Pro users keep the plain activity title; other users get the title and the free-version
        // name joined by R.string.concatenation_dot.
        titleText = title.toString().let { name ->
            if (!component.purchaseModel.getState().isPro) getString(R.string.concatenation_dot, title, getText(R.string.free_version_name)) else name
        }
        val logo = findViewById<ImageView>(R.id.settings_logo)
        // The offset is 0 when fully expanded and grows negative while collapsing. For example,
        // with height 200 and offset -50, ratio is -50*1.6/200+1 = 0.6 and alpha 0.36; at offset
        // -125 the ratio reaches 0.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset ->
            val ratio = max(0f, offset * 1.6f / appBarLayout.height + 1.0f)
            // Squaring makes the fade non-linear; the ratio is clamped at zero first, so the logo
            // stays hidden once the bar has collapsed past the point where it faded out.
            logo.alpha = ratio * ratio
        })
        // Both listeners are registered here and unregistered in onDestroy, so this activity only
        // gets callbacks while it exists.
        adapter.onScreenChangeListener = this
        component.preferences.registerOnSharedPreferenceChangeListener(this)
        val settings = component.settings
        // Observed with the activity as lifecycle owner; any key not listed in the when block is
        // ignored.
        settings.pendingKeys.observe(this, Observer {
            when (it) {
                "key_custom_category" -> {
                    // The screen is refreshed before open dialogs are dismissed and settings
                    // closes.
                    component.screenController.refresh()
                    component.dialogManager.dismiss(false)
                    finish()
                }
                "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                    component.dialogManager.show(ConfigurableDialogItem(component) {
                        setTitle(R.string.pref_google_button)
                        setMessage(R.string.dialog_google_button_text)
                        setPositiveButton(R.string.button_okay) { _, _ -> }
                    })
                }
                "key_new_year" -> {
                    // Settings closes and existing dialogs are dismissed before NewYearDialog is
                    // shown, so it is the only dialog left.
                    finish()
                    component.dialogManager.dismiss(false)
                    component.dialogManager.show(NewYearDialog(component))
                }
                "key_change_font" -> {
                    // The Boolean values mean false for the default font and true for a font file;
                    // the current choice comes from fontManager.font.
                    component.dialogManager.show(ItemSelectionDialog<Boolean>(component) {
                        setTitleRes(R.string.pref_font)
                        addRadioButton(false, R.string.font_name_default)
                        addRadioButton(true, R.string.font_name_fallback)
                        updateSelection(component.fontManager.font)
                        setSingleSelectionListener(dismissOnSelect = true) { customFont ->
                            if (customFont) {
                                // 5404: request code for the picked font file
                                startActivityForResult(component.fontManager.fontPicker(), FontManager.REQUEST_PICK_FONT)
                                Toast.makeText(this@SettingsActivity, R.string.font_file_types, Toast.LENGTH_LONG).show()
                            } else {
                                // Reset, theme refresh and screen update run only when a custom
                                // font is active; the preview is redrawn in both cases.
                                if (component.fontManager.font) {
                                    component.fontManager.resetFont()
                                    component.settings.refreshTheme()
                                    component.screenController.notifyAllChanged()
                                }
                                updatePreview()
                            }
                        }
                    })
                }
                "key_background_color_mode" -> {
                    component.wallpaperThemeManager.showBackgroundColorDialog(WeakReference(this))
                }
                "key_change_wallpaper" -> component.wallpaperThemeManager.openWallpaperPicker(this)
                "key_add_shortcut" -> {
                    component.screenController
                            .setScreen(AddShortcutPage(component))
                    finish()
                }
                "key_hidden_apps" -> {
                    finish()
                    component.screenController
                            .showHiddenApps()
                    component.analytics.logEvent("menu_open_hidden_apps")
                }
                "KEY_EDIT_MEDIA" -> {
                    // Non-pro users get the purchase activity and settings stays open; pro users
                    // move to the media edit screen and settings closes.
                    if (!component.purchaseModel.getState().isPro) PurchaseProActivity.start(component, this) else {
                        component.screenController
                                .setScreen(MediaEditAction(component))
                        finish()
                    }
                }
                "key_widgets" -> {
                    // Settings closes only when WidgetsPage reports support; otherwise the key has
                    // no effect.
                    if (WidgetsPage.isSupported(component)) finish()
                }
                "KEY_MOVE_HOME_WIDGET" -> {
                    finish()
                    component.dialogManager.dismiss(false)
                    // After closing and dismissing, the dialog is posted 500 ms later on this
                    // thread's looper instead of being shown at once.
                    Handler().postDelayed({ component.dialogManager.show(SimpleDialogItem()) }, 500)
                }
                "key_on_wallpaper_color_mode" -> {
                    component.wallpaperThemeManager.showTextColorDialog(this)
                }
            }
        })
        // Any key other than the icon pack package only redraws the preview. The icon pack key
        // reloads the preview item's icon first, and only when both launcherItem and launcherApp
        // are already loaded.
        settings.themeSettings.changedKeys.observe(this, Observer { key ->
            if (key != "dralalio.launcher.key.ICON_PACK_PACKAGE") return@Observer updatePreview()
            val item = launcherItem ?: return@Observer
            val pack = launcherApp ?: return@Observer
            // Launched in lifecycleScope, so the load is cancelled with the activity. The icon is
            // loaded on IO, and setImage and updatePreview run back on the main thread.
            lifecycleScope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    component.launcherAppsCallback
                            .findActivityInfo(item.componentKey)?.run {
                                component.users.current()
                                val iconPack = component.iconManager.iconPack
                                // A null at any step (no activity info or no icon from the pack)
                                // leaves bytes null, which clears the item's icon.
                                component.iconManager.loadIcon(this, pack, iconPack, null, false)?.toBytes()
                            }
                }
                // A null byte array becomes a null image, and non-null bytes are decoded with
                // IconData.fromBytes.
                item.setImage(bytes?.let { IconData.fromBytes(it) })
                updatePreview()
            }
        })
        // Only OPEN_LOCATION_CHOOSER and LAUNCH_PRO_UPGRADE are handled; any other action throws
        // SwitchCaseException carrying its ordinal.
        settings.navigator.observe(this, Observer {
            when (it) {
                HomeAction.OPEN_LOCATION_CHOOSER -> {
                    // If no weather provider is available, nothing happens.
                    component.dialogHelper.weatherProvider?.run { showLocationDialog(this@SettingsActivity) }
                }
                HomeAction.LAUNCH_PRO_UPGRADE -> {
                    PurchaseProActivity.start(component, this@SettingsActivity)
                }
                else -> throw SwitchCaseException(it.ordinal)
            }
        })
        // The database and slot lookups run on IO. updatePreview runs on the main thread once
        // withContext returns, and does nothing if either lookup gave null.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                launcherApp = component.dataBase.appDao.findByKey(
                        LauncherComponent.componentName().packageName,
                        LauncherComponent.componentName().className,
                        component.users.serialOf(component.users.current()))
                // launcherItem is null when launcherApp is null or its id is null.
                launcherItem = launcherApp?.let { pack ->
                    val userId = pack.id
                    if (userId != null) component.shortcutManager.getSlot(userId) else null
                }
            }
            updatePreview()
        }
    }

    /**
     * The adapter is obtained from component, so its screen listener and the recycler's adapter
     * are cleared here so that neither keeps calling into this activity.
     */
    override fun onDestroy() {
        adapter.onScreenChangeListener = null
        settingsRecycler.adapter = null
        component.preferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow is handled like the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        component.homeKeyController.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Only the custom font name is handled here; other keys are ignored by this listener.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if ("dralalio.launcher.key.CUSTOM_FONT_NAME" == key) {
            component.settings.refreshTheme()
            updatePreview()
        }
    }

    /**
     * Every start refreshes the home settings and asks the purchase model to restore purchases.
     */
    override fun onStart() {
        super.onStart()
        component.settings.refreshHome()
        component.purchaseModel.restorePurchases()
    }

    /**
     * Each call builds a new BaseItemView on previewHolder and styles it with a
     * ContextThemeWrapper around the current wallpaper theme style, so the preview reflects the
     * theme in effect at that moment.
     */
    private fun updatePreview() {
        val item = launcherItem ?: return
        val themeWrapper = ContextThemeWrapper(this, component.wallpaperThemeManager.themeStyle)
        backgroundPreview.setImageDrawable(resolveResourceId(themeWrapper, R.attr.previewBackgroundDrawable).let { getDrawable(it) })
        val holder = BaseItemView(component, PreviewClickListener(), previewHolder)
        // A delayed transition on the container animates the changes made below.
        holder.containerView.apply { TransitionManager.beginDelayedTransition(this as ViewGroup) }
        // The highlight flag comes from the HIDE_DESKTOP_LABELS preference, which defaults to
        // false.
        ItemView(component, 0, HomeSection.NONE, 0, item).run {
            setHighlighted(component.preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false))
            updateVisibility(holder)
        }
        // Text color, shadow and typeface come from the wrapped theme and fontManager, so the
        // label matches how it looks on the wallpaper.
        holder.titleView.apply {
            setTextColor(resolveData(themeWrapper, R.attr.onWallpaperColor))
            setShadowLayer(resolveDimension(themeWrapper, android.R.attr.shadowRadius), resolveDimension(themeWrapper, android.R.attr.shadowDx), resolveDimension(themeWrapper, android.R.attr.shadowDy), resolveData(themeWrapper, R.attr.shadowColorOnWallpaper))
            typeface = component.fontManager.typeface
        }
    }

    /**
     * The title is chosen in this order: titleRes when it is not -1, then a non-empty title, then
     * titleText. It is set inside a post on the app bar.
     */
    override fun onScreenChanged(item: PreferenceScreen, backwards: Boolean) {
        appBarLayout.post {
            if (item.titleRes != -1) collapsingToolbar.title = getString(item.titleRes) else if (item.title.isNotEmpty()) collapsingToolbar.title = item.title else collapsingToolbar.title = titleText
        }
        adapter.restoreAndObserveScrollPosition(settingsRecycler)
        frameLayout.visibility = if ("key_screen_looks" == item.key) View.VISIBLE else View.GONE
        settingsRecycler.scheduleLayoutAnimation()
    }

    /**
     * Back goes first to the base class, then to the adapter to leave a nested preference screen.
     * Only at the root screen are dialogs dismissed and false returned, which lets the default
     * back handling run.
     */
    override fun consumeBackPress(): Boolean {
        if (super.consumeBackPress()) return true
        if (adapter.goBack()) return true
        component.dialogManager.dismiss(false)
        return false
    }

    override fun finish() {
        super.finish()
        // The slide transition is applied right after super.finish, and this covers every finish
        // call in this class.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    /**
     * Passed to the preview's BaseItemView; it declares no members of its own.
     */
    private class PreviewClickListener : ItemClickListener
}
