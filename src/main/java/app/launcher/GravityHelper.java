/*
 * Resolves and applies gravity with layout direction on API 17 and newer through the platform
 * Gravity calls, and falls back to the direction-unaware forms below that.
 */
package app.launcher;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;

public final class GravityHelper {
    public static int getAbsoluteGravity(final int gravity, final int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Gravity.getAbsoluteGravity(gravity, layoutDirection);
        }
        // before API 17 the relative-direction flag is simply cleared
        return gravity & 0xFF7FFFFF;
    }

    public static void applyGravity(final int gravity, final int width, final int height, final Rect container, final Rect outRect, final int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Gravity.apply(gravity, width, height, container, outRect, layoutDirection);
        }
        else {
            // On this pre-17 path the layoutDirection argument is not used.
            Gravity.apply(gravity, width, height, container, outRect);
        }
    }
}
