package app.launcher

import android.content.res.ColorStateList
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * How the home activity's toolbar and button look for the current screen: the toolbar title (none:
 * toolbar hidden), whether the search field shows, whether the toolbar offers "up", and the
 * button's icon. ScreenController updates it on every screen switch; the activity observes it.
 */
class ScreenAppearance {
    val titleLive = MutableLiveData<CharSequence?>()
    val visibleLive = MutableLiveData<Boolean>()
    val enabledLive = MutableLiveData<Boolean>()
    val iconLive = MutableLiveData<Icon2?>()

    /** The button shows while the screen gives it an icon. */
    val isVisible: Boolean
        get() = iconLive.value?.drawable != null

    fun update(screen: SessionListener) {
        val key = screen.getKey()
        titleLive.value = screen.getTitle()
        // Only the three search-type screens show the search field.
        visibleLive.value = key == ItemKey.SEARCH || key == ItemKey.CUSTOM_ICON || key == ItemKey.CUSTOM_ICON_SEARCH
        // Home and all apps are top-level, so only other screens offer "up".
        enabledLive.value = key != ItemKey.HOME && key != ItemKey.ALL
        // A screen of sections shows its header item (a picker's done icon) on the button.
        iconLive.value = (screen as? BaseSection)?.getHeaderItem() ?: screen.getIcon()
    }

    /** Shows the toolbar with a sample title (hidden "ibims1toolbar" command). */
    fun showToolbarTest() {
        // Only the title is set; the other values keep what the last update gave them.
        titleLive.value = "Toolbar"
    }

    fun applyFabColors(fab: FloatingActionButton, accentColor: Int, backgroundColor: Int) {
        // The button takes the accent colour and its icon the background colour, so the icon
        // stands out on the button.
        fab.backgroundTintList = ColorStateList.valueOf(accentColor)
        fab.imageTintList = ColorStateList.valueOf(backgroundColor)
    }
}
