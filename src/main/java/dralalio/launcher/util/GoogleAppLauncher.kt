/*
 * Each public method builds an intent for one action, limits it to the Google app, and passes it
 * to start, which starts it or shows a toast.
 */
package dralalio.launcher.util

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import dralalio.launcher.R

/**
 * Starts the Google app's search, voice search and assistant.
 */
object GoogleAppLauncher {
    /**
     * With setPackage, the intent resolves only inside this package, never in another search app.
     */
    private const val GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox"

    fun startGoogleSearch(context: Context) {
        start(context, Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH).setPackage(GOOGLE_PACKAGE))
    }

    fun startVoiceCommand(context: Context) {
        start(context, Intent(RecognizerIntent.ACTION_WEB_SEARCH).setPackage(GOOGLE_PACKAGE))
    }

    fun startTextAssist(context: Context) {
        start(context, Intent(Intent.ACTION_ASSIST).setPackage(GOOGLE_PACKAGE))
    }

    private fun start(context: Context, intent: Intent) {
        try {
            // NEW_TASK lets a non-activity context start it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // A missing or disabled Google app gives a toast instead of a crash.
            Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
        }
    }
}
