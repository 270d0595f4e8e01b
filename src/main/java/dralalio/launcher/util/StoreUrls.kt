package dralalio.launcher.util

import android.content.Context
import android.net.Uri

/**
 * The store page of a package, with this launcher's package as the referrer so the store knows
 * where the visit came from.
 */
fun buildStoreUrl(context: Context, packageName: String): String =
    Uri.parse("market://details").buildUpon()
        .appendQueryParameter("id", packageName)
        .appendQueryParameter("referrer", "utm_source=" + context.packageName)
        .build()
        .toString()
