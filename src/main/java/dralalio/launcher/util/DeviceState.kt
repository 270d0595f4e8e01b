package dralalio.launcher.util

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.worker.CustomIconUploadWorker

/**
 * What this device offers to the launcher's integrations.
 */
object DeviceState {
    /**
     * Demo mode (the hidden "demo" search command) lasts until the process ends; screens then show
     * sample content, such as a sample weather preview.
     */
    var isDemoMode = false
        private set

    fun enableDemoMode() {
        isDemoMode = true
    }

    /** Sesame hands its results to the launcher as app shortcuts, which Android has since API 25. */
    val isSesameSupported: Boolean
        get() = SdkLevels.hasApi25

    /**
     * A custom icon choice was stored: schedules CustomIconUploadWorker, which uploads the stored
     * choices (it checks the analytics setting itself). A pending upload is kept, not doubled.
     */
    fun logEvent(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "custom_icon_upload", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(CustomIconUploadWorker::class.java)
        )
    }
}
