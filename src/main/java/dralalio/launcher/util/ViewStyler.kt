/*
 * Styling helpers for views and drawables, plus one piece of shared state: the rtl flag.
 * updateLayoutDirection must run before isRtl returns anything but false, and the flag keeps its
 * value until the next update. Tinting goes through mutateDrawable so shared drawable state is not
 * touched, and setLightStatusBar edits only the light status-bar and navigation-bar bits of the
 * decor view's flags.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.LayoutDirection
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.view.ViewCompat

object ViewStyler {

    /**
     * Casts the background, so the view's background must be a GradientDrawable or a
     * ClassCastException is thrown.
     */
    fun setStroke(view: View, width: Int, color: Int) {
        (view.background as GradientDrawable).setStroke(width, color)
    }

    fun setHeight(view: View, height: Int) {
        val layoutParams = view.layoutParams
        layoutParams.height = height
        // Reassigning layoutParams makes the view request a new layout; changing the height field
        // alone would not.
        view.layoutParams = layoutParams
    }

    /**
     * Tints a mutated, wrapped drawable, so callers should use the returned drawable rather than
     * the one passed in.
     */
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        return mutateDrawable(drawable).apply {
            setTintList(null)
            setTint(color)
        }
    }

    fun tintView(color: Int, view: View) {
        // Tints the background through ViewCompat, using one colour for every state.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    fun tintBackground(color: Int, view: View) {
        // Without hasApi22, falls back to a MULTIPLY colour filter on the background, which must
        // then be non-null.
        if (SdkLevels.hasApi22) {
            view.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    fun mutateDrawable(drawable: Drawable): Drawable {
        return wrapDrawableCompat(drawable)
    }

    fun isRtl(): Boolean = rtl

    /**
     * Stays false until updateLayoutDirection runs; it is not recomputed when the configuration
     * changes.
     */
    private var rtl = false

    fun tintDrawableIfNotNull(drawable: Drawable?, color: Int): Drawable? {
        if (drawable == null) return drawable
        return tintDrawable(drawable, color)
    }

    fun updateLayoutDirection(resources: Resources) {
        rtl = resources.configuration.layoutDirection == LayoutDirection.RTL
    }

    /**
     * Sets or removes the light status bar flag, and on newer versions also the light navigation bar flag.
     */
    fun setLightStatusBar(light: Boolean, activity: Activity) {
        // Works from the existing flags, so other system UI bits keep their values and only the
        // light flags change.
        val window = activity.window
        val decorView = window.decorView

        // Fetch the current flags.
        val systemUiVisibility = decorView.systemUiVisibility

        // Update the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR bit.
        val flags = if (light) {
            // Set the bit.
            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Remove the bit.
            systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        // The light navigation bar flag is applied only when hasApi26; below that, only the status
        // bar bit is written.
        if (SdkLevels.hasApi26) {
            // Also update the SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR bit.
            decorView.systemUiVisibility = if (light) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        } else {
            decorView.systemUiVisibility = flags
        }
    }

    fun tintImageView(view: ImageView, color: Int) {
        // Sets the image tint rather than the background, applying one colour in every state.
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))
    }

}
