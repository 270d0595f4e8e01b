package app.launcher

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.net.Uri
import dralalio.launcher.R

/**
 * The icon of the app store that handles market:// links, or a placeholder when none is installed.
 */
class MarketIconDrawable(context: Context) : DrawableWrapper(loadStoreIcon(context)) {
    private companion object {
        fun loadStoreIcon(context: Context): Drawable {
            val pm = context.packageManager
            val info = pm.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=")), 0)
            // The bundled search icon is used when no activity takes market links.
            return info?.loadIcon(pm) ?: context.getDrawable(R.drawable.ic_outline_search_24dp)!!
        }
    }
}
