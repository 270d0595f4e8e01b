package dralalio.launcher.util

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.worker.CustomIconUploadWorker

/**
 * Queues the upload of the recorded custom icons (CustomIconUploadWorker). Only one upload is
 * queued at a time; force replaces a queued one instead of keeping it.
 */
object IconUploader {
    /**
     * The unique work name keeps at most one upload queued.
     */
    private const val WORK_NAME = "custom_icon_upload"

    fun upload(context: Context, force: Boolean) {
        val request = OneTimeWorkRequest.Builder(CustomIconUploadWorker::class.java).build()
        // KEEP drops this request while one is queued; REPLACE cancels the queued one and queues
        // this one.
        val policy = if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
    }
}
