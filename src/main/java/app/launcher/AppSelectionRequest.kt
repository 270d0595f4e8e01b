package app.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The answer to a Tasker/Locale plug-in edit: handed to the home activity (ScreenController.observers),
 * which sets it as its result and finishes. With a bundle, the plug-in host stores the bundle and shows
 * the label as its blurb; without one, the edit is cancelled and the host keeps its old setting.
 */
open class AppSelectionRequest(private val label: String? = null, private val bundle: Bundle? = null) : ActivityTask() {
    override fun handle(activity: Activity) {
        // DefaultLaunch has no bundle, so it always lands here.
        if (bundle == null) {
            activity.setResult(Activity.RESULT_CANCELED)
            return
        }
        // The blurb may be null; only the bundle decides that the edit succeeds.
        activity.setResult(
            Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(EXTRA_BLURB, label)
        )
    }

    /** The edit could not be made; the activity ends without a result. */
    class DefaultLaunch : AppSelectionRequest()

    companion object {
        /**
         * These keys must match what the plug-in host reads, character for character.
         */
        const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
        const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"
    }
}
