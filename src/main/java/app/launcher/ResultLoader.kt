package app.launcher

import android.graphics.drawable.Drawable

/** Loads what a request asks for into its target; NullIconProvider loads nothing. */
interface ResultLoader {
    fun load(request: Request, target: Target): Result?
}

/** Where a loaded icon is shown. */
interface Target {
    fun onLoaded(drawable: Drawable)
}

/** A loaded icon. */
class Result(val drawable: Drawable)
