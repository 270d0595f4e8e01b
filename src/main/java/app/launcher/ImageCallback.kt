package app.launcher

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * Receives an item's icon once it is loaded; the loading job is handed over first so the receiver
 * can cancel it when it is reused for another item.
 */
interface ImageCallback {
    /**
     * Comes before onImageReady, with the job that will deliver the icon.
     */
    fun track(job: Job)

    fun onImageReady(icon: Drawable?)
}
