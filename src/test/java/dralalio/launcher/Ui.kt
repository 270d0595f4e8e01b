package dralalio.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** The user's side of a test: lets the launcher work, then taps what shows. */
object Ui {
    /** Runs the main looper and lays the screen out until [done] holds (or 10 s pass). */
    fun waitFor(root: View?, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            root?.let { layout(it) }
            if (done()) return true
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return done()
    }

    fun layout(root: View) {
        // The size is 1080×1920, the same as StartExample's layout and screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The visible text view showing [text] exactly, or null. */
    fun find(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text?.toString() == text }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row (the nearest clickable view) that shows [text]. */
    fun click(root: View, text: String) {
        // Waits up to 10 s for the text. If it never shows, check throws with the labels on
        // screen.
        check(waitFor(root) { find(root, text) != null }) { "\"$text\" not on screen: ${StartExample.labels(root)}" }
        var view: View = find(root, text)!!
        // The climb goes up to the nearest clickable ancestor. If none is clickable, it reaches a
        // non-View parent and the cast throws.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(root)
    }

    /** Long-presses the row (the nearest long-clickable view) that shows [text]; true when it took the press. */
    fun longPress(root: View, text: String): Boolean {
        var row: View? = find(root, text)
        // The safe cast ends the climb with null, and the result is false instead of an exception.
        while (row != null && !row.isLongClickable) row = row.parent as? View
        return row?.performLongClick() == true
    }

    /** Lets the main looper and the loading threads run for about [millis]. */
    fun idle(root: View?, millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        do {
            ShadowLooper.idleMainLooper()
            root?.let { layout(it) }
            // At least one round runs, even when millis is 0.
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }
}
