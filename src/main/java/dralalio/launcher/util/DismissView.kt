package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The dimmed layer behind a dialog: it darkens what lies beneath and takes every touch, so taps
 * outside the dialog reach its click listener (which dismisses) instead of the home screen.
 */
class DismissView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        // Clickable so the view consumes touches even before a click listener is set.
        isClickable = true
        // A background given in the layout is kept; otherwise the scrim is black at alpha 0x99
        // (about 60%).
        if (background == null) setBackgroundColor(0x99000000.toInt())
    }
}
