/*
 * A ConstraintLayout drawn on a MaterialShapeDrawable with only its top corners rounded. The
 * drawable takes its stroke from backgroundColorSecondary and its fill from backgroundColor. It
 * becomes the view background at the end of init. Overriding setElevation passes each elevation
 * change on to the drawable, so its elevation overlay stays in step with the view.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import dralalio.launcher.util.getDimensionValue
import dralalio.launcher.util.withStyledAttributes
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class SheetView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Nullable because setElevation may run from the super constructor before this is assigned
    private val sheetBackground: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
        val shapeAppearanceModelBuilder = ShapeAppearanceModel.Builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)

        context.withStyledAttributes(
                intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor),
        ) {
            // The stroke width comes from the dimension resource. The colour at index 0 is
            // backgroundColorSecondary.
            sheetBackground?.setStroke(
                    getDimensionValue(context, R.dimen.stroke_width_button),
                    getColor(0, 0))
            // Index 1 is backgroundColor. It becomes the sheet's fill.
            sheetBackground?.fillColor = ColorStateList.valueOf(getColor(1, 0))
            setBackgroundColor(Color.RED)
        }

        // Only the top corners were set on the builder, so the bottom corners keep the builder's
        // default shape.
        sheetBackground?.shapeAppearanceModel = shapeAppearanceModelBuilder.build()
        background = sheetBackground
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Passes the elevation to the drawable so that its overlay tint follows the view's
        // elevation.
        sheetBackground?.elevation = elevation
    }
}
