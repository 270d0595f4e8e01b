package app.launcher

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

/**
 * Colours read from the current theme.
 */
object ThemeColors {
    fun getAttrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // A colour resource or selector resolves to its default colour. Otherwise the attribute
        // held the colour value itself.
        return if (value.resourceId != 0) ContextCompat.getColorStateList(context, value.resourceId)!!.defaultColor else value.data
    }

    /**
     * Luminance above 0.5 counts as light.
     */
    fun Int.isLight(): Boolean = ColorUtils.calculateLuminance(this) > 0.5
}

/**
 * A colour with a variant for light and for dark themes.
 */
class ThemedColor(val light: Int, val dark: Int) {
    fun resolve(isLight: Boolean): Int = if (isLight) light else dark
}
