/*
 * Resolves app icons into square bitmaps and tracks the icon size, density bucket and icon pack
 * chosen in preferences. loadIcon tries a per-item source first, then the current pack, then the
 * app's round icon read from its manifest, then the system icon; the result goes through
 * renderToBitmap and gets a profile badge when needed. The pack is built lazily, once, under the
 * loading flag, and the next read after setIconPack rebuilds it. Cached icon groups are kept only
 * for the package matching the stored pack and are dropped when the pack changes. The companion
 * holds density-bucket math and bitmap/PNG conversions.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.util.DisplayMetrics
import android.view.View

import app.launcher.BitmapIconDrawable
import app.launcher.ErrorReporter
import app.launcher.IconCallback
import app.launcher.ReinitItemInfoTask
import app.launcher.UserHelper

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.util.IconResult
import dralalio.launcher.util.SwitchCaseException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class IconLoader(private val context: Context, private val preferences: SharedPreferences, private val profileHelper: UserHelper, base: DataBase) {
    /**
     * Taken from the stored size type at construction; afterwards it changes only through
     * setIconSizeType, which also recomputes density.
     */
    var iconSize: Int = getIconSizePx(iconSizeType)
        private set
    /**
     * Dpi bucket passed to getDrawableForDensity and info.getIcon so fetched drawables match
     * iconSize.
     */
    var density: Int = IconUtils.getDensityBucket(iconSize)
        private set
    private val packageManager: PackageManager = context.packageManager
    /**
     * Once loading is true the getter returns the cached field, which may be null; otherwise it
     * calls getIconPack, which sets loading and rebuilds from preferences.
     */
    @get:JvmName("getResolvedIconPack")
    var iconPack: IconPack? = null
        // Readers (AppEntityFactory, settings) get the chosen pack, resolved after setIconPack.
        get() = if (loading.get()) field else getIconPack()
        private set
    /**
     * False means the pack must be rebuilt from preferences on the next read; getIconPack sets it
     * and setIconPack clears it.
     */
    private val loading = AtomicBoolean(false)
    /**
     * Icon groups for the app whose package equals iconPackPackage; null when nothing is cached.
     */
    private var items: List<IconGroup>? = null

    val defaultIconSizeType: Int
        get() = context.resources.getInteger(R.integer.default_icon_size_type)

    val iconSizeType: Int
        get() = preferences.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", defaultIconSizeType)

    val iconPackPackage: String?
        get() = preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)

    val useRoundIcons: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)

    /**
     * The output is always app_icon_size square; a non-square drawable is fitted and centred.
     * Example: 200x100 intrinsic gives ratio 2, so on a 96px canvas it gets height 48, top 24,
     * bounds (0,24,96,72). A zero intrinsic height counts as square.
     */
    private fun renderToBitmap(drawable: Drawable, scale: Boolean): Bitmap {
        val targetDrawingHeight = drawable.intrinsicHeight.toFloat()
        val drawableAspectRatio = if (targetDrawingHeight > 0) drawable.intrinsicWidth / targetDrawingHeight else 1f
        val appIconSize = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        val textureWidth = if (drawableAspectRatio < 1) (appIconSize * drawableAspectRatio).toInt() else appIconSize
        val textureHeight = if (drawableAspectRatio > 1) (appIconSize / drawableAspectRatio).toInt() else appIconSize

        if (drawable is PaintDrawable) {
            drawable.intrinsicWidth = textureWidth
            drawable.intrinsicHeight = textureHeight
        } else if (drawable is BitmapDrawable) {
            val bm = drawable.bitmap
            // A bitmap with no density is given the display density so its intrinsic size is in
            // screen pixels.
            if (bm != null && bm.density == Bitmap.DENSITY_NONE) {
                drawable.setTargetDensity(context.resources.displayMetrics)
            }
        }
        val bitmap = Bitmap.createBitmap(appIconSize, appIconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val scaleUp = if (scale) {
            IconScaler.getInstance(appIconSize).scale(drawable)
        } else {
            1f
        }
        // Scaling about the centre keeps a shrunk or grown icon centred.
        canvas.scale(scaleUp, scaleUp, (appIconSize / 2).toFloat(), (appIconSize / 2).toFloat())

        if (drawableAspectRatio == 1F) {
            drawable.setBounds(0, 0, canvas.width, canvas.height)
        } else if (drawableAspectRatio > 1) {
            val height = (canvas.height / drawableAspectRatio)
            val top = ((canvas.height - height) / 2).toInt()
            drawable.setBounds(0, top, canvas.width, height.toInt() + top)
        } else if (drawableAspectRatio < 1) {
            val width = (canvas.width * drawableAspectRatio)
            val left = ((canvas.width - width) / 2).toInt()
            drawable.setBounds(left, 0, width.toInt() + left, canvas.height)
        }
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Parses the target app's compiled manifest. Only tags with an icon attribute count: the
     * application's roundIcon is kept as a fallback, and a matching activity or alias overrides it
     * and stops the scan.
     */
    private fun loadRoundIcon(componentName: ComponentName): Drawable? {
        var icon: Drawable? = null
        val attrValues = HashMap<String, String>()
        try {
            val resources = packageManager.getResourcesForApplication(componentName.packageName)
            val parser = resources.assets.openXmlResourceParser("AndroidManifest.xml")
            var roundIconKey: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    val tag = parser.name
                    for (i in 0 until parser.attributeCount) {
                        attrValues[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    if (attrValues.containsKey("icon")) {
                        if (tag == "application") {
                            roundIconKey = attrValues["roundIcon"]
                        } else if (tag == "activity" || tag == "activity-alias") {
                            if (attrValues.containsKey("name") && attrValues["name"] == componentName.className) {
                                roundIconKey = attrValues["roundIcon"]
                                break
                            }
                        }
                    }
                    attrValues.clear()
                }
            }
            parser.close()

            if (roundIconKey != null) {
                // Expects one prefix character followed by a decimal resource id; any other shape
                // throws and the method returns null.
                val roundIconId = roundIconKey.substring(1).toInt()
                icon = resources.getDrawableForDensity(roundIconId, density, null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Don't need to do anything
        } catch (e: Resources.NotFoundException) {
        } catch (e: IOException) {
        } catch (e: XmlPullParserException) {
        } catch (e: NumberFormatException) {
        } catch (e: IndexOutOfBoundsException) {
        }
        return icon
    }

    private fun clearItems() {
        items = null
    }
    fun loadIcon(info: LauncherActivityInfo, callback: IconCallback, pack: IconPack?, item: IconItem?, useRoundIcon: Boolean): IconResult? {
        // For a package-sourced item, or a dots pack with no item, a plain icon is first loaded
        // with no pack or item and sent to the callback straight away. That inner call cannot
        // recurse again because both arguments are null.
        if (item is PackageIconSource || (item == null && pack is DotsIconPack)) {
            loadIcon(info, callback, null, null, useRoundIcon)?.let { callback.onBitmapLoaded(it.bitmap) }
        }

        var loadedDrawable = when (item) {
            is PackageIconSource -> createIconPack(item.name)?.loadIcon(info, callback)
            is DrawableIcon -> item.drawable
            else          -> null
        }

        // Fallback chain: pack, round icon, then system icon. shouldRender is set only when a pack
        // exists but has no icon for this app, so the fallback icon is then passed through that
        // pack's renderer. A NoIcon item skips the pack.
        if (loadedDrawable == null) {
            var shouldRender = false
            if (pack != null && item !is NoIcon) {
                loadedDrawable = pack.loadIcon(info, callback)
                if (loadedDrawable == null) {
                    shouldRender = true
                }
            }
            if (loadedDrawable == null && useRoundIcon) {
                loadedDrawable = loadRoundIcon(info.componentName)
            }
            if (loadedDrawable == null) {
                try {
                    loadedDrawable = info.getIcon(density)
                } catch (e: Resources.NotFoundException) {
                    ErrorReporter.report(e)
                }
            }
            if (shouldRender && loadedDrawable != null && pack != null) {
                loadedDrawable = pack.getRenderer(this).render(context, loadedDrawable)
            }
        }

        // Null only when every source failed.
        if (loadedDrawable == null) return null

        return loadedDrawable.toBadgedIcon(info.user)
    }

    /**
     * If the badged drawable cannot be turned into a bitmap, the unbadged bitmap is kept.
     */
    fun Drawable.toBadgedIcon(user: UserHandle, useScale: Boolean = true): IconResult {
        var bitmap = renderToBitmap(this, useScale)
        if (!profileHelper.isMainProfile(user)) {
            val badged = packageManager.getUserBadgedIcon(BitmapIconDrawable(bitmap), user)
            val badgedBitmap = badged.toBitmap()
            if (badgedBitmap != null) bitmap = badgedBitmap
        }
        return IconResult(bitmap)
    }

    @Synchronized
    fun getIconPack(): IconPack? {
        // getAndSet lets only the first call after a reset build the pack; later calls return the
        // cached value, null included.
        if (loading.getAndSet(true)) return iconPack
        iconPack = createIconPack(iconPackPackage)
        return iconPack
    }

    /**
     * Returns the cache only when the app is the package currently chosen as icon pack.
     */
    fun getItemsFor(e: AppInfo): List<IconGroup>? =
            if (iconPackPackage == e.packageName) items else null

    /**
     * Updates only the in-memory size and density; iconSizeType still reads the stored preference.
     */
    fun setIconSizeType(sizeType: Int) {
        val iconSize = getIconSizePx(sizeType)
        this.iconSize = iconSize
        density = IconUtils.getDensityBucket(iconSize)
    }

    /**
     * An unknown resource name yields id 0, which then fails to load; that and any other exception
     * give null.
     */
    fun loadShortcutIcon(resource: Intent.ShortcutIconResource, density: Int): Drawable? =
            try {
                packageManager.getResourcesForApplication(resource.packageName)?.let {
                    val id = it.getIdentifier(resource.resourceName, null, null)
                    it.getDrawableForDensity(id, density, null)
                }
            } catch (e: Exception) {
                null
            }

    // Returns the size of the icon in pixels.
    fun getIconSizePx(sizeType: Int): Int {
        // Only types -1 to 6 are valid, mapping to eight dimensions; any other value throws.
        val resId = when (sizeType) {
            -1 -> R.dimen.app_icon_size_a
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            else -> throw SwitchCaseException(sizeType)
        }
        return context.resources.getDimensionPixelSize(resId)
    }

    fun setItemsFor(e: AppInfo, items: List<IconGroup>) {
        if (iconPackPackage == e.packageName) this.items = items
    }

    fun shrinkView(view: View) {
        // 0.9167 of the icon size, e.g. 96 becomes 88.
        setViewSize(view, (iconSize * .9167).toInt())
    }

    /**
     * The view must already have layout params; they are changed in place and reassigned so the
     * view applies the new size.
     */
    fun setViewSize(view: View, size: Int = iconSize) {
        val params = view.layoutParams
        params.height = size
        params.width = size
        view.layoutParams = params
    }

    /**
     * "~dots~" selects the built-in dots pack, null means no pack, and a pack that fails to load
     * also gives null.
     */
    fun createIconPack(value: String?): IconPack? {
        return when (value) {
            "~dots~" -> DotsIconPack(context)
            null   -> null
            else   -> try { IconPackManager.loadIconPack(context, value) } catch (e: Exception) { null }
        }
    }

    fun setIconPack(core: LauncherCore, packInfo: IconPackInfo?) {
        val edit = preferences.edit()
        edit.putString("dralalio.launcher.key.ICON_PACK_PACKAGE", packInfo?.packageName)
        edit.putString("dralalio.launcher.key.ICON_PACK_LABEL", packInfo?.label)
        edit.apply()

        // Resets after saving, so the next getIconPack call rebuilds from the new preference.
        loading.set(false)

        // Cached groups belong to the old pack, so they are dropped before app icons are
        // reinitialised.
        clearItems()
        ReinitItemInfoTask(core, ReinitItemInfoTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
    }

    companion object IconUtils {
        // Returns the smallest dpi bucket at which a 48dp icon is at least the given pixel size, else the largest bucket.
        fun getDensityBucket(iconSizePx: Int): Int {
            val densityBuckets = intArrayOf(120, 160, 213, 240, 320, 480, 640)
            val iconSizeDp = 48F
            var dpi = densityBuckets[densityBuckets.size - 1]
            for (i in densityBuckets.size - 1 downTo 0) {
                val bucketSize = iconSizeDp * densityBuckets[i] / DisplayMetrics.DENSITY_DEFAULT
                if (bucketSize >= iconSizePx) {
                    dpi = densityBuckets[i]
                }
            }
            return dpi
        }

        /**
         * Existing bitmaps are returned as is, not redrawn. Other drawables are drawn at their
         * intrinsic size, or 1x1 if they have none, and their bounds are left set to that size.
         */
        fun Drawable?.toBitmap(): Bitmap? {
            if (this == null) return null
            if (this is BitmapIconDrawable) return bitmap
            if (this is BitmapDrawable && bitmap != null) {
                return bitmap
            }

            val bmp = if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            if (bmp != null) {
                val canvas = Canvas(bmp)
                this.setBounds(0, 0, canvas.width, canvas.height)
                this.draw(canvas)
            }
            return bmp
        }

        fun Bitmap.toPngBytes(): ByteArray? {
            try {
                // Presized to the raw ARGB byte count. PNG is lossless, so the quality argument
                // does not reduce quality.
                val stream = ByteArrayOutputStream(width * height * 4)
                compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
                return stream.toByteArray()
            } catch (e: IOException) {
                ErrorReporter.report(e, "Could not write bitmap")
                return null
            }
        }

        fun ByteArray?.decodeBitmap(): BitmapIconDrawable? {
            if (this == null) return null
            // Undecodable or empty bytes give null rather than an exception.
            val bmp = try { BitmapFactory.decodeByteArray(this, 0, size, null) } catch (e: Exception) { null }
            return if (bmp != null) BitmapIconDrawable(bmp) else null
        }
    }
}
