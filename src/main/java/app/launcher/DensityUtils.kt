/*
 * Converts a whole dp count to pixels using the view's display density.
 */
package app.launcher

import android.util.TypedValue
import android.view.View

object DensityUtils {
    fun dpToPx(view: View, dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), view.resources.displayMetrics)
    }
}
