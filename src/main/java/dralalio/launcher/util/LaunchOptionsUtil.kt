package dralalio.launcher.util

import android.app.ActivityOptions
import android.os.Bundle
import android.view.View

object LaunchOptionsUtil {
    /**
     * Launch options that grow the started activity out of the tapped view; none without a view.
     */
    fun fromView(view: View?): Bundle? {
        if (view == null) return null
        // Scales up from the view's full size at its own top-left, so the activity starts as large
        // as the view.
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
    }
}
