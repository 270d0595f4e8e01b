package app.launcher

import android.content.Context

/**
 * Utility functions for text color calculations based on theme colors.
 */

/**
 * Detect if the current theme is dark mode.
 *
 * The theme counts as dark when its primary text color is a light color.
 */
fun isDarkTheme(context: Context): Boolean {
    // Dark means the primary text color is light, so a light-text theme returns true.
    return with(ThemeColors) {
        getAttrColor(context, attr = android.R.attr.textColorPrimary).isLight()
    }
}

/**
 * Resolve color based on theme.
 *
 * @param context Context for theme access
 * @param themedColor Theme color (light + dark variants)
 * @return Appropriate color for current theme
 */
fun resolveColor(context: Context, themedColor: ThemedColor): Int {
    // The argument is true for a light theme, so the variant is chosen by the inverse of
    // isDarkTheme.
    return themedColor.resolve(!isDarkTheme(context))
}
