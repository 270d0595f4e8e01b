/*
 * Adapts a lambda into a click listener, passing each clicked view to it.
 */
package dralalio.launcher.stream

import android.view.View

class ClickForwarder(private val action: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        action(v)
    }
}
