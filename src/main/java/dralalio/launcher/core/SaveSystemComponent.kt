/*
 * Adds purchase, font, shortcut, feed, wallpaper and onboarding services on top of AppComponent,
 * several seeded from mw.snapshot; each is built after those above it, so purchaseModel exists
 * before the services that take it.
 */
package dralalio.launcher.core

import app.launcher.FeedHost
import app.launcher.PurchaseModel
import app.launcher.PurchaseSettings
import app.launcher.ColorAndWPManager
import dralalio.launcher.savesystem.ShortcutManager
import dralalio.launcher.util.FontManager
import dralalio.launcher.util.WidgetSupport

open class SaveSystemComponent(mw: LauncherCore.LauncherDependencies) : AppComponent(mw) {
    val purchaseModel = PurchaseModel(this, mw.snapshot)
    val purchaseSettings = PurchaseSettings(preferences, purchaseModel)
    val fontManager = FontManager(context, preferences, purchaseModel, eventBus)
    val shortcutManager = ShortcutManager(this, mw.snapshot)
    val feed = FeedHost(this, shortcutManager, mw.snapshot)
    /**
     * Built through a create factory rather than a constructor, still receiving this
     * mid-construction.
     */
    val wallpaperThemeManager = ColorAndWPManager.create(this)
    val proStatusNotifier = WidgetSupport(this, purchaseModel)
    val onboardingFlags = app.launcher.OnboardingFlags(preferences)
}
