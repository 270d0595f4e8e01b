package app.launcher

import android.view.View

/** Shows or hides a badge view (the pro badge of list dialogs). */
object BadgeUtils {
    fun setVisible(badge: View, visible: Boolean) {
        // GONE, not INVISIBLE: a hidden badge takes no room in the layout.
        badge.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
