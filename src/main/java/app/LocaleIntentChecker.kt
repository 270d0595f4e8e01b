package app

import android.content.Intent
import android.os.Bundle

/**
 * Checks an edit intent from the Locale/Tasker plug-in host: its extras must unparcel, and the
 * plug-in bundle, when present, must be a Bundle.
 */
object LocaleIntentChecker {
    private const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"

    fun isValid(intent: Intent): Boolean = try {
        val extras = intent.extras
        // containsKey unparcels the extras, which throws for a malformed or foreign parcel.
        extras == null || !extras.containsKey(EXTRA_BUNDLE) || extras.get(EXTRA_BUNDLE) is Bundle
    } catch (e: RuntimeException) {
        // Any failure to unparcel makes the intent invalid instead of reaching the caller.
        false
    }
}
