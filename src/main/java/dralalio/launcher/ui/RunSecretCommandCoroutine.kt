/*
 * Runs the widget resizer's persistSize on the IO dispatcher and returns Unit.
 */
package dralalio.launcher.ui

import app.launcher.WidgetResizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WidgetResizer.RunSecretCommandCoroutine() = withContext(Dispatchers.IO) {
    persistSize()
    Unit
}
