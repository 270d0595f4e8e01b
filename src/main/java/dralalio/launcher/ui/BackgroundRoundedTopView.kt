/*
 * Gives a ConstraintLayout a Material shape background with only its top two corners rounded,
 * filled from the theme's backgroundColor attribute. Elevation set on the view is mirrored onto
 * that drawable so its elevation overlay matches the view.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import dralalio.launcher.util.withStyledAttributes
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class BackgroundRoundedTopView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val shapeDrawable: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    /**
     * The View constructor can call this before shapeDrawable is initialized, which is why the
     * field is nullable and read with a safe call.
     */
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        shapeDrawable?.elevation = elevation
    }

    init {
        val defaultCornerSize = resources.getDimension(R.dimen.corner_radius_large)
        ShapeAppearanceModel.Builder().apply {
            // Corner family 0 is the rounded family; the bottom corners keep the builder's default
            // size of 0, so they stay square.
            setTopLeftCorner(0, defaultCornerSize)
            setTopRightCorner(0, defaultCornerSize)
            // If the attribute does not resolve, getColor falls back to 0, a fully transparent
            // fill.
            withStyledAttributes(context, intArrayOf(R.attr.backgroundColor)) {
                shapeDrawable?.fillColor = ColorStateList.valueOf(it.getColor(0, 0))
            }
            shapeDrawable?.shapeAppearanceModel = build()
        }
        background = shapeDrawable
    }

    /**
     * Default arguments give Java callers no two-argument constructor, so this one supplies the
     * form XML inflation uses.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
}
