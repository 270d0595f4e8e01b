package dralalio.launcher.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import android.widget.Toast
import app.launcher.ErrorReporter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Takes a screenshot of the view at once: it is drawn into a bitmap on the main thread, written as
 * PNG to the app's pictures folder off it, and the saved path is shown in a toast.
 */
class ScreenshotHelper(component: AppComponent, activity: Activity, view: View) {
    init {
        // At least 1×1, because createBitmap throws for a zero size, such as a view not yet laid
        // out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawn at once on the calling thread, before the view can change.
        view.draw(Canvas(bitmap))
        // When shared storage is unavailable, the app's private files are used instead.
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        val file = File(folder, "screenshot-${System.currentTimeMillis()}.png")
        component.launch {
            try {
                // Only the write runs on IO; the toast runs back on the scope's own dispatcher.
                withContext(Dispatchers.IO) {
                    folder.mkdirs()
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                Toast.makeText(activity, activity.getString(R.string.screenshot_saved, file.absolutePath), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                ErrorReporter.report(activity, e)
            } finally {
                // Recycled after either success or failure, so the bitmap must not be used
                // afterwards.
                bitmap.recycle()
            }
        }
    }
}
