package app.launcher

import android.content.Context
import dralalio.launcher.R

/**
 * A plain circle of one colour at app icon size (the icons of the built-in dots pack).
 */
class ColorIconDrawable(context: Context, color: Int) :
        BaseIconDrawable(context, context.resources.getDimensionPixelSize(R.dimen.app_icon_size)) {
    init {
        // Only the fill colour varies. The size is always the app icon dimension.
        backgroundPaint.color = color
    }
}
