/*
 * Letter position is worked out once per bounds change, so that draw() only paints the base icon
 * and then the text at cached coordinates.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

// Draws a single character centered inside the icon bounds.
class LetterIconDrawable(c: Context, letter: Char, color: Int, resolution: Int) : BaseIconDrawable(c, resolution) {

    private val letter = letter.toString()
    private val paint = Paint()
    /**
     * Both stay 0 until updateBounds runs.
     */
    private var textX = 0f
    private var textY = 0f

    init {
        paint.color = color
        paint.isAntiAlias = true
    }

    override fun updateBounds(bounds: Rect) {
        super.updateBounds(bounds)
        // The text size is two thirds of the width, so 96 px bounds give 64 px text.
        paint.textSize = bounds.width() * (2f / 3f)
        textX = centerX() - paint.measureText(letter) / 2f
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // to put the glyph's vertical middle on centerY.
        textY = centerY() - (paint.descent() + paint.ascent()) / 2f
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawText(letter, textX, textY, paint)
    }
}
