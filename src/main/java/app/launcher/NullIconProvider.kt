/*
 * Supplies a ResultLoader that returns null for every request.
 */
package app.launcher

private class NullIconProvider : ResultLoader {
    override fun load(request: Request, target: Target): Result? = null
}
