/*
 * Runnable that starts an animated vector drawable, so a start can be posted to a view.
 */
package dralalio.launcher.dialog

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal class DrawableStarter(private val drawable: AnimatedVectorDrawableCompat) : Runnable {
    override fun run() {
        drawable.start()
    }
}
