/*
 * Opens the Google search app's voice command, text assist or search screen. Each entry point
 * builds an intent bound to that app's package or to one of its components, so no other app can
 * handle it. On failure, ActivityNotFoundException and IllegalArgumentException lead to
 * ErrorReporter.openFallback, while any other exception is passed to ErrorReporter.report. The
 * specific catches come before the general one, so the fallback is chosen for those two types.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import dralalio.launcher.util.ActivityLauncher
import app.launcher.ErrorReporter

object VoiceSearchLauncher {
    fun startVoiceCommand(context: Context) {
        try {
            // NEW_TASK is needed because the context may not be an activity; RESET_TASK_IF_NEEDED
            // brings an existing task of the app to a clean state when appropriate.
            val intent = Intent("android.intent.action.VOICE_COMMAND")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .setPackage("com.google.android.googlequicksearchbox")
            ActivityLauncher.startActivitySafely(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.openFallback(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.openFallback(context)
        } catch (e: Exception) {
            ErrorReporter.report(context, e)
        }
    }

    @SuppressLint("WrongConstant")
    fun startTextAssist(context: Context) {
        try {
            val intent = Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setPackage("com.google.android.googlequicksearchbox")

            // Starts directly on the context with activity options from AppDispatchers, not
            // through ActivityLauncher.
            context.startActivity(intent, AppDispatchers.makeActivityOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.openFallback(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.openFallback(context)
        } catch (e: Exception) {
            ErrorReporter.report(context, e)
        }
    }

    fun startGoogleSearch(context: Context) {
        // Names the activity explicitly, so the intent needs no separate package filter.
        val googleSearchComponent = ComponentName(
                "com.google.android.googlequicksearchbox",
                "com.google.android.googlequicksearchbox.SearchActivity")
        try {
            // MAIN with the LAUNCHER category matches the way an app is opened from its icon.
            val intent = Intent(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(googleSearchComponent)
            ActivityLauncher.startActivitySafely(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.openFallback(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.openFallback(context)
        } catch (e: Exception) {
            ErrorReporter.report(context, e)
        }
    }
}
