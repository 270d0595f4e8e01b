package app.launcher

import android.appwidget.AppWidgetProviderInfo
import common.WidgetsPage
import dralalio.launcher.core.LauncherCore

/** The widgets of one app, one tile each; a tap on a tile adds that widget. */
internal class AppWidgetsPage(launcher: LauncherCore, widgets: List<AppWidgetProviderInfo>) :
    WidgetsPage(launcher, widgets)
