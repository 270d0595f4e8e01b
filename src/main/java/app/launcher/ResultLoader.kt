package app.launcher

/** Loads what a request asks for into its target; NullIconProvider loads nothing. */
interface ResultLoader {
    /**
     * Returns null when nothing was loaded.
     */
    fun load(request: Request, target: Target): Result?
}

/** Where a loaded icon is shown. */
interface Target

/** A loaded icon. */
class Result
