/*
 * Fills the licences screen. addLicenses sets the screen title, then adds one preference per
 * library in list order, with the library name as title and the licence name as summary. A click
 * opens the licence page through WebLinkOpener with the launcher's context.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.helpers.onClick

/**
 * The licences screen: one entry per open source library the launcher is built with; a tap opens
 * the library's licence.
 */
object LicensePreferences {
    /**
     * Each entry holds the library name, the licence name and the licence page address. The order
     * here is the order on screen.
     */
    private val libraries = listOf(
        Triple("AndroidX", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
        Triple("Material Components for Android", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
        Triple("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
        Triple("ModernAndroidPreferences", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
        Triple("OkHttp", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
    )

    fun addLicenses(builder: PreferenceScreen.Builder, settings: SettingsController) {
        builder.titleRes = R.string.pref_licenses
        libraries.forEachIndexed { index, (name, license, url) ->
            builder.addPreferenceItem(Preference("key_license_$index").apply {
                title = name
                summary = license
                onClick {
                    WebLinkOpener.openUrl(settings.launcher.context, url)
                    false
                }
            })
        }
    }
}
