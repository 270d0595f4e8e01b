/*
 * Resolves a theme attribute to a color for the given context.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeAttributes {
    public static int getThemeColor(Context context, int attribute) {
        TypedArray arr = context.obtainStyledAttributes(new int[]{attribute});
        // 0 is returned when the theme leaves the attribute unset.
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }
}
