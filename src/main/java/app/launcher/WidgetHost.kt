package app.launcher

import android.content.pm.PackageManager

/**
 * The screen that lists widget providers, as its preview tiles (WidgetPreviewItem) see it.
 */
interface WidgetHost {
    /** Turns an app's label into the title of its scrollbar section. */
    fun interface SectionConfig {
        /**
         * Gives the section title for a label.
         */
        fun extractCategory(label: CharSequence): String
    }

    fun getPackageManager(): PackageManager

    fun getSectionConfig(): SectionConfig

    /**
     * The two heights bound each tile's preview.
     */
    fun getMinPreviewHeight(): Int

    fun getMaxPreviewHeight(): Int
}
