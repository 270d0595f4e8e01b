/*
 * Picking a font runs in two steps: fontPicker builds the document-picker intent that some
 * activity starts with REQUEST_PICK_FONT, and the result comes back through the event bus to
 * onActivityResult, which hands the uri to setFont. The typeface getter loads the stored file on
 * first use and caches it, and resetFont clears the cache, the file and the name together.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import app.launcher.HomeActionDispatcher
import app.launcher.PurchaseModel
import dralalio.launcher.R
import java.io.File

/**
 * The font of the launcher's labels: the default one, or a font file the user picked (pro only).
 * The picked file is copied into the app's files; its name is kept under CUSTOM_FONT_NAME.
 */
class FontManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val purchaseModel: PurchaseModel,
    private val eventBus: HomeActionDispatcher
) : HomeActionDispatcher.ActivityListener {

    /**
     * The file name is fixed, so each new pick replaces the previous font file.
     */
    private val fontFile = File(context.filesDir, "custom_font")
    /**
     * Filled on first read by typeface, set directly by setFont and cleared by resetFont.
     */
    private var customTypeface: Typeface? = null

    init {
        // Registering here is what lets the picker's result reach onActivityResult.
        eventBus.addActivityListener(this)
    }

    /** True while a custom font is set. */
    val font: Boolean
        get() = prefs.getString(KEY_FONT_NAME, null) != null && fontFile.exists()

    /**
     * The stored name counts only while font is true, so a name left without its file shows the
     * default label.
     */
    val fontName: CharSequence
        get() = prefs.getString(KEY_FONT_NAME, null)?.takeIf { font } ?: context.getText(R.string.font_name_default)

    val typeface: Typeface
        get() {
            // Without pro the default is returned, but the stored file and name are kept.
            if (!font || !purchaseModel.getState().isPro) return Typeface.DEFAULT
            return customTypeface ?: Typeface.createFromFile(fontFile).also { customTypeface = it }
        }

    fun fontPicker(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("font/ttf", "font/otf", "application/x-font-ttf", "application/x-font-otf", "application/octet-stream"))

    fun resetFont() {
        customTypeface = null
        fontFile.delete()
        prefs.edit().remove(KEY_FONT_NAME).apply()
    }

    private fun setFont(uri: Uri) {
        val picked = File(context.filesDir, "custom_font.new")
        // The font is copied to a separate file first, so a bad pick leaves the current font in
        // place; when no stream can be opened, nothing changes.
        context.contentResolver.openInputStream(uri)?.use { input -> picked.outputStream().use { input.copyTo(it) } } ?: return
        // Building the typeface checks that the file really is a font; on failure the copy is
        // deleted and the old font stays.
        val typeface = try {
            Typeface.createFromFile(picked)
        } catch (e: RuntimeException) {
            picked.delete()
            return
        }
        picked.renameTo(fontFile)
        customTypeface = typeface
        // The name comes from the provider's display name, else the uri's last path segment, else
        // "custom_font".
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: fontFile.name
        // The extension is dropped, e.g. "Roboto-Bold.ttf" is stored as "Roboto-Bold".
        prefs.edit().putString(KEY_FONT_NAME, name.substringBeforeLast('.')).apply()
        // Home is recreated so the labels are drawn with the new typeface.
        eventBus.requestRecreateHome()
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes give false so other listeners can take them; this one is claimed
        // even when the user cancelled.
        if (requestCode != REQUEST_PICK_FONT) return false
        data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { setFont(it) }
        return true
    }

    /**
     * No permission is needed, so no permission result is handled.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false

    companion object {
        const val KEY_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
        const val REQUEST_PICK_FONT = 5404
    }
}
