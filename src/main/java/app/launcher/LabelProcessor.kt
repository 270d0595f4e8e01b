package app.launcher

import dralalio.launcher.core.AppComponent
import java.text.Normalizer
import java.util.Locale

/**
 * Turns a label into the form it is sorted and searched by: accents and other combining marks
 * removed, lower case in the device's locale, surrounding blanks trimmed.
 */
class LabelProcessor(component: AppComponent) {
    /**
     * The locale is read once, at construction, so a later locale change does not reach this
     * instance.
     */
    private val locale: Locale = component.context.resources.configuration.locales[0]

    /**
     * For example, " Éclair " splits under NFD into E plus a combining acute. The mark is removed,
     * leaving " Eclair ", which becomes " eclair " and then "eclair".
     */
    fun process(label: CharSequence): String =
        Normalizer.normalize(label, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .lowercase(locale)
            .trim()

    private companion object {
        // \p{Mn} covers the non-spacing marks, such as accents, that NFD splits off their base
        // letters.
        val COMBINING_MARKS = Regex("\\p{Mn}+")
    }
}
