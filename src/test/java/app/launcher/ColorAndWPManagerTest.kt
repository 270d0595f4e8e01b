/*
 * Checks that the stored colour choices turn into the night mode, the theme styles, the colours
 * and the summary text. The preferences are written before the component is first created, so the
 * first manager reads them at creation. The second case then rewrites the preferences and builds a
 * fresh manager with create(core).
 */
package app.launcher

import androidx.appcompat.app.AppCompatDelegate
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ColorAndWPManagerTest {

    @Test
    fun chosenLightDarkAndWallpaperColoursAreApplied() {
        // The preferences file name is the package name plus "_preferences", the file that
        // core.preferences reads later.
        val app = RuntimeEnvironment.getApplication()
        // Chosen: dark background on black, text colour from the wallpaper, which is light.
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit()
            .putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 2)
            .putInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)
            .putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", true)
            .putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", true).commit()
        val core = LauncherApplication.getOrCreateLauncherComponent(app)
        val colors = core.wallpaperThemeManager
        // Idling runs the work that the manager posts to the main looper before the asserts read
        // its state.
        ShadowLooper.idleMainLooper()
        // Background mode 2 maps to night mode YES here, and mode 1 maps to night mode NO below.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(colors.darkText)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText_Black, colors.themeStyle)
        assertEquals(R.style.SettingsTheme_Black, colors.settingsThemeRes)
        assertEquals(0xDE000000.toInt(), colors.themeColors.value!!.foregroundColor)
        // With the text colour taken from a light wallpaper, the summary joins "automatic" and
        // "dark" through the concatenation_dot string.
        assertEquals(app.getString(R.string.concatenation_dot, app.getString(R.string.text_color_automatic), app.getString(R.string.text_color_dark)), colors.textColorSummary.toString())
        // Chosen: light background, light text, no black: the plain light theme.
        core.preferences.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 1)
            .putInt("dralalio.launcher.key.DARK_TEXT_MODE", 1)
            .putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false).commit()
        // A new manager is built because the existing one was created from the earlier
        // preferences.
        val light = ColorAndWPManager.create(core)
        ShadowLooper.idleMainLooper()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(light.darkText)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors, light.themeStyle)
        assertEquals(0xFF303030.toInt(), light.themeColors.value!!.backgroundColor)
        assertEquals(app.getString(R.string.text_color_light), light.textColorSummary.toString())
    }
}
