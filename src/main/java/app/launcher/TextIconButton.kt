/*
 * Item view that sets its label and icon in one call. isTextAndIconSet also writes the text, and
 * reports true only if the base isIconSet accepts the drawable and the text is non-empty.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import common.ItemStateManager
import dralalio.launcher.core.LauncherCore

open class TextIconButton(
    host: LauncherCore,
    settings: ItemStateManager,
    parentView: View,
    isClickable: Boolean = true
) : BaseItemView(host, settings, parentView, isClickable = isClickable) {

    fun setTextAndIcon(text: CharSequence?, drawable: Drawable?) {
        textView.text = text
        super.setIcon(drawable)
    }

    fun isTextAndIconSet(text: CharSequence, drawable: Drawable?): Boolean {
        textView.text = text
        // Because && short-circuits, isIconSet always runs first, and the emptiness check runs
        // only if it returns true.
        return super.isIconSet(drawable) && text.isNotEmpty()
    }
}
