/*
 * Top-level helpers that read values from a Context's resources and theme, and prepare drawables
 * for tinting. Each resolve function calls Theme.resolveAttribute into a TypedValue and reads one
 * field from it. Callers may pass a shared TypedValue to avoid an allocation per call, since its
 * contents are overwritten each time. withStyledAttributes recycles its TypedArray even when the
 * block throws, and createThemeDrawable relies on it for two theme colours.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.graphics.drawable.DrawableCompat
import app.launcher.WidgetPlaceholderDrawable
import dralalio.launcher.R

fun getDensity(context: Context): Float {
    return context.resources.displayMetrics.density
}

/**
 * attrId is looked up directly as a dimension resource, not through the theme; the result is in
 * pixels.
 */
fun getDimensionValue(context: Context, attrId: Int): Float {
    return context.resources.getDimension(attrId)
}

fun resolveData(context: Context, attrId: Int, tempTypedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    context.theme.resolveAttribute(attrId, tempTypedValue, resolveRefs)
    return tempTypedValue.data
}

/**
 * Any nonzero data counts as true.
 */
fun resolveBoolean(context: Context, attrId: Int, tempTypedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Boolean {
    return resolveData(context, attrId, tempTypedValue, resolveRefs) != 0
}

fun resolveDimension(context: Context, attrId: Int, tempTypedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Float {
    context.theme.resolveAttribute(attrId, tempTypedValue, resolveRefs)
    return tempTypedValue.getDimension(context.resources.displayMetrics)
}

fun resolveResourceId(context: Context, attrId: Int, tempTypedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    context.theme.resolveAttribute(attrId, tempTypedValue, resolveRefs)
    return tempTypedValue.resourceId
}

fun setDrawableTint(drawable: Drawable, color: Int) {
    drawable.setTintList(null)
    drawable.setTint(color)
}

fun wrapDrawableCompat(drawable: Drawable): Drawable {
    // mutate() gives the drawable its own state, so tinting it does not change other drawables
    // sharing the same constant state.
    return DrawableCompat.wrap(drawable.mutate())
}

fun <T> withStyledAttributes(context: Context, attrs: IntArray, block: (TypedArray) -> T): T {
    val typedArray = context.obtainStyledAttributes(attrs)
    try {
        return block(typedArray)
    } finally {
        typedArray.recycle()
    }
}

fun createThemeDrawable(context: Context, icon: Drawable): Drawable {
    return withStyledAttributes(context, intArrayOf(R.attr.onBackgroundColor, R.attr.backgroundColorSecondary)) {
        // Indexes 0 and 1 follow the order of the attrs array; a missing attribute yields 0, a
        // fully transparent colour.
        val primaryColor = it.getColor(0, 0)
        val accentColor = it.getColor(1, 0)
        WidgetPlaceholderDrawable(context, icon, primaryColor, accentColor)
    }
}
