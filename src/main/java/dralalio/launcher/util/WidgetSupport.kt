package dralalio.launcher.util

import app.launcher.PurchaseModel
import dralalio.launcher.core.AppComponent

/** Whether the pro-only home widgets (weather, battery, calendar at a glance) may show. */
class WidgetSupport(private val component: AppComponent, private val purchaseModel: PurchaseModel) {
    fun isSupported(): Boolean = purchaseModel.getState().isPro
}
