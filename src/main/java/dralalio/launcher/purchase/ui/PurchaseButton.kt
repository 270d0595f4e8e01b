/*
 * A MaterialButton whose corners are all rounded with a large radius. Its fill and ripple colours
 * are read from the current theme, and its stroke width comes from a dimension resource.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import dralalio.launcher.R
import dralalio.launcher.util.withStyledAttributes
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

class PurchaseButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_huge)
        val shapeAppearanceModelBuilder = ShapeAppearanceModel.Builder()
                .setAllCorners(CornerFamily.ROUNDED, cornerRadius)

        context.withStyledAttributes(
                intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor),
        ) {
            // Index 0 is backgroundColor, following the order of the attribute array. If the
            // attribute is unresolved, the default of 0 gives a fully transparent colour.
            setBackgroundColor(getColor(0, 0))
            rippleColor = ColorStateList.valueOf(getColor(1, 0))
        }

        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)
        // Replaces the button's shape, so all four corners take the same rounded radius.
        shapeAppearanceModel = shapeAppearanceModelBuilder.build()
    }
}
