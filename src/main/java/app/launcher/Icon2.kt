/*
 * Wraps a mutated drawable and re-applies a tint only when the requested color differs from the
 * last one.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.util.setDrawableTint

class Icon2(drawable: Drawable) {
    val drawable: Drawable = drawable.mutate()
    /**
     * Starts at 0, so a first request for color 0 does nothing.
     */
    private var tintColor: Int = 0

    constructor(context: Context, resId: Int) : this(context.getDrawable(resId)!!)

    fun setTintColor(color: Int) {
        if (this.tintColor != color) {
            this.tintColor = color
            setDrawableTint(drawable, color)
        }
    }
}
