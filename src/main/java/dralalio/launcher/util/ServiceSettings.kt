package dralalio.launcher.util

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Reads the system's lists of enabled services (notification listeners, accessibility
 * services...), stored in Settings.Secure as ':'-separated component names.
 */
object ServiceSettings {
    fun isServiceEnabled(context: Context, service: Class<*>, settingKey: String): Boolean {
        // An unset list means no service of this kind is enabled.
        val enabled = Settings.Secure.getString(context.contentResolver, settingKey) ?: return false
        val component = ComponentName(context, service)
        // Compared as components, so short ".Service" and full class names both match; an
        // unparsable entry gives null and matches nothing.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }
}
