/*
 * Uploads the stored custom icon history to a server as JSON and clears it once the server accepts
 * it. When the analytics preference is on, doWork reads the icon records and pairs each with its
 * shortcut slot. It then posts the list on the IO dispatcher, and the HTTP outcome sets the
 * WorkManager result.
 */
package dralalio.launcher.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.SystemAppConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class CustomIconUploadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    val appContainer: LauncherCore = LauncherApplication.getOrCreateLauncherComponent(context)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing preference counts as off, and the run ends in failure rather than retry.
        val isEnabled = appContainer.preferences.getBoolean("dralalio.launcher.key.ANALYTICS", false)
        if (!isEnabled) {
            return@withContext Result.failure()
        }

        val iconRecords = appContainer.dataBase.iconHistory
        val records = iconRecords.records
        // With nothing to send, no request is made and the run still succeeds.
        if (records.isEmpty()) {
            return@withContext Result.success()
        }

        val shortcutStore = appContainer.shortcutManager

        // Records whose id has no slot in the shortcut manager are left out of the upload, and a
        // null record label becomes an empty string.
        val iconInfoList = records.mapNotNull { record ->
            shortcutStore.getSlot(record.id)?.let { shortcutInfo ->
                CustomIconInfo(
                    label = shortcutInfo.getLabel(),
                    pkgName = shortcutInfo.componentKey.packageName,
                    iconPath = record.iconPath,
                    appLabel = record.label ?: "",
                    slot = record.slot
                )
            }
        }

        val jsonData = appContainer.dispatcher.encodeToString(ListSerializer(CustomIconInfo.serializer()), iconInfoList)
        val requestBody = jsonData.toRequestBody(SystemAppConstants.jsonMediaType)

        val request = Request.Builder()
            .url(appContainer.preferences.getString(KEY_UPLOAD_URL, null) ?: "https://icons.example/api/custom-icons")
            .post(requestBody)
            .build()

        try {
            appContainer.threadUtils.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Every record read above is removed, including any left out for lacking a
                    // slot.
                    records.forEach { iconRecords.remove(it.id, it.slot) }
                    Result.success()
                } else Result.failure()
            }
        } catch (e: IOException) {
            // A network error asks WorkManager to run the job again later, and the records stay
            // stored.
            Result.retry()
        }
    }

    companion object {
        /** Preference holding the upload server's URL; unset means the server named above. */
        const val KEY_UPLOAD_URL = "dralalio.launcher.key.CUSTOM_ICON_UPLOAD_URL"
    }
}
