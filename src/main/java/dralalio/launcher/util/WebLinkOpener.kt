package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import dralalio.launcher.R

/**
 * Opens web and store links in the app that handles them.
 */
object WebLinkOpener {

    fun openUrl(context: Context, url: String) {
        openUrlFromView(context, url, null)
    }

    fun startUrlView(context: Context, url: String) {
        openUrlFromView(context, url, null)
    }

    /**
     * The resource is resolved to its string here, so a link from a resource gets the same start
     * and error handling as a plain URL.
     */
    fun openUrlFromResource(context: Context, urlRes: Int, view: View?) {
        openUrlFromView(context, context.getString(urlRes), view)
    }

    /** Starts the link; with a view, the new screen grows out of it. */
    fun openUrlFromView(context: Context, url: String, view: View?) {
        // NEW_TASK lets a non-activity context, such as the application, start the screen.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent, LaunchOptionsUtil.fromView(view))
        } catch (e: ActivityNotFoundException) {
            // With no app for the link, the user sees a short message rather than a crash.
            Toast.makeText(context, R.string.error_no_browser, Toast.LENGTH_SHORT).show()
        }
    }

    object Browser {
        /**
         * Same behaviour as WebLinkOpener.openUrl, reachable under the Browser name.
         */
        fun openUrl(context: Context, url: String) {
            WebLinkOpener.openUrl(context, url)
        }
    }
}
