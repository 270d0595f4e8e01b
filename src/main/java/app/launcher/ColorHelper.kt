/*
 * Resolves a colour resource to a packed ARGB int for the given context through ContextCompat.
 */
package app.launcher

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorHelper {
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}
