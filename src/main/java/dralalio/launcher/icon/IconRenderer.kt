/*
 * Composes a pack-styled icon: the app drawable is scaled and centered on an icon-sized square,
 * the pack mask is cut out of it, and the back and front images are drawn under and over it. These
 * images are loaded once at construction, so each render call only draws.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.launcher.BitmapIconDrawable

class IconRenderer(private val iconPack: IconPack, loader: IconLoader) {

    private val width = loader.iconSize
    private val height = loader.iconSize
    private val scale = iconPack.scale
    /**
     * For example, iconSize 100 and scale 0.8 give an 80-pixel icon with offsets of 10, so the
     * icon sits at 10..90 inside the square.
     */
    private var scaledWidth = width * scale
    private var scaledHeight = height * scale
    private var offsetX = (width - scaledWidth) / 2
    private var offsetY = (height - scaledHeight) / 2

    private val resources: Resources = iconPack.resources

    private val backDrawable: Drawable? = loadDrawable(iconPack.backName)?.apply { setBounds(0, 0, width, height) }
    private val frontDrawable: Drawable? = loadDrawable(iconPack.frontName)?.apply { setBounds(0, 0, width, height) }
    /**
     * The mask is decoded at its native size and rescaled to the output size on each draw.
     */
    private val maskBitmap: Bitmap? = if (iconPack.maskName != null) BitmapFactory.decodeResource(resources, getResourceId(iconPack.maskName)) else null

    private val isEmpty = backDrawable == null && maskBitmap == null && frontDrawable == null

    // Draws the scaled icon and cuts the mask shape out of it
    private fun drawIcon(context: Context, drawable: Drawable, bitmapWidth: Int, bitmapHeight: Int): Drawable {
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
        drawable.draw(canvas)
        if (maskBitmap != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // DST_OUT erases icon pixels wherever the mask is opaque, leaving the icon visible
            // only where the mask is transparent.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            canvas.drawBitmap(Bitmap.createScaledBitmap(maskBitmap, bitmapWidth, bitmapHeight, false), 0.0f, 0.0f, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun getResourceId(name: String): Int {
        // Names are looked up as drawables in the pack's package; an unknown name gives id 0.
        return resources.getIdentifier(name, "drawable", iconPack.packageName)
    }

    private fun loadDrawable(name: String?): Drawable? {
        return try {
            // A missing resource throws NotFoundException, which is caught so that an absent back
            // or front image is simply skipped.
            if (name != null) resources.getDrawable(getResourceId(name), null) else null
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    // Layers back drawable, masked icon and front drawable of the icon pack
    fun render(context: Context, drawable: Drawable): Drawable {
        if (isEmpty) {
            return drawable
        }
        // If allocation fails, the unstyled drawable is returned instead of crashing.
        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return drawable
        }
        val canvas = Canvas(bitmap)
        // Order matters: the back image goes first, then the masked icon, then the front image, so
        // the front overlays the icon.
        if (backDrawable != null) {
            backDrawable.draw(canvas)
        }
        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (offsetX + scaledWidth).toInt(), (offsetX + scaledHeight).toInt())
        val maskedIcon = drawIcon(context, drawable, width, height)
        maskedIcon.setBounds(0, 0, width, height)
        maskedIcon.draw(canvas)
        if (frontDrawable != null) {
            frontDrawable.draw(canvas)
        }
        return BitmapIconDrawable(bitmap)
    }

}
