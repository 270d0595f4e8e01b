/*
 * Checks and requests Android runtime permissions, turning the callback-based permission flow into
 * a suspending call. requestPermission returns at once if the permission is held. Otherwise it
 * waits for an activity from the dispatcher, registers a one-shot listener, asks through
 * ActivityCompat and resumes with one of three results. showPermissionDeniedForeverDialog builds
 * on that call and opens the app settings screen when the answer is DENIED_FOREVER. The remaining
 * methods are plain queries on the stored context.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.launcher.ErrorReporter
import app.launcher.HomeActionDispatcher
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ConfigurableDialogItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class PermissionManager(private val context: Context, private val host: HomeActionDispatcher) {
    companion object {
        /**
         * Shared by the request and the listener's filter; results carrying any other request code
         * are left to other listeners.
         */
        private const val REQUEST_PERMISSIONS = 5406
    }

    /**
     * A timeout maps to DENIED_ONCE, the same value as a denial for which the rationale check is
     * still true, not to DENIED_FOREVER.
     */
    suspend fun requestPermission(permission: String): PermissionResult {
        // Returning early means no activity is awaited and no prompt is shown for a permission
        // already held.
        if (isPermissionGranted(permission)) return PermissionResult.GRANTED

        // Waits for an activity, asks for the permission there and gives up after 10 seconds
        return withTimeoutOrNull(10_000L) {
            suspendCancellableCoroutine<PermissionResult> { continuation ->
                host.addDialogCallback { dialogActivity ->
                    val listener = object : HomeActionDispatcher.ActivityListener {
                        override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
                            if (requestCode == REQUEST_PERMISSIONS) {
                                // The listener removes itself before resuming, so a second result
                                // with the same code cannot resume the continuation twice.
                                host.removeActivityListener(this)

                                // Granted gives GRANTED. A denial where the rationale check
                                // returns true on API 23+ gives DENIED_ONCE. Every other denial
                                // gives DENIED_FOREVER, including all denials below API 23, where
                                // the rationale check is skipped.
                                val state = if (granted) {
                                    PermissionResult.GRANTED
                                } else if (SdkLevels.hasApi23 && activity.shouldShowRequestPermissionRationale(permission)) {
                                    PermissionResult.DENIED_ONCE
                                } else {
                                    PermissionResult.DENIED_FOREVER
                                }
                                continuation.resume(state)
                                // Returning true marks the result as consumed by this listener.
                                return true
                            }
                            return false
                        }

                        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                            return false
                        }
                    }

                    host.addActivityListener(listener)
                    // On timeout or cancellation the listener is unregistered, because otherwise
                    // it would stay registered after the caller stopped waiting.
                    continuation.invokeOnCancellation { host.removeActivityListener(listener) }
                    requestRuntimePermission(dialogActivity, permission, REQUEST_PERMISSIONS)
                }
            }
        } ?: PermissionResult.DENIED_ONCE
    }

    fun showPermissionDeniedForeverDialog(dialogContext: AppComponent, permission: String, message: Int) {
        dialogContext.dialogManager.show(ConfigurableDialogItem(dialogContext, false) {
            setTitle(R.string.dialog_permission_required_title)
            setMessage(message)
            setPositiveButton(R.string.button_grant_permission) { _, _ ->
                dialogContext.launch {
                    // Asks again; only a DENIED_FOREVER answer opens the settings screen, and the
                    // dialog is dismissed afterwards whatever the result.
                    if (requestPermission(permission) == PermissionResult.DENIED_FOREVER) {
                        openAppSettings()
                    }
                    dialogContext.dialogManager.dismiss(false)
                }
            }
            setNeutral(R.string.button_cancel) { _, _ ->
                dialogContext.dialogManager.dismiss(false)
            }
        })
    }

    private fun openAppSettings() {
        // Points at the details screen of the package named in the data URI.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .apply { addNewTaskFlags(true) }
            .setData(Uri.fromParts("package", "dralalio.launcher", null))
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            ErrorReporter.reportMissingActivity(context)
        } catch (e: Exception) {
            ErrorReporter.report(context, e)
        }
    }

    fun hasCalendarPermission(): Boolean {
        return isPermissionGranted(Manifest.permission.READ_CALENDAR)
    }

    fun hasFineLocationPermission(): Boolean {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun hasTelephonyFeature(): Boolean {
        // This asks the package manager about a hardware feature; it checks no permission.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestRuntimePermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
