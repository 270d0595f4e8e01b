package common

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ConfigurableDialogItem

/**
 * The New Year's greeting the settings can show.
 */
class NewYearDialog(core: AppComponent) : ConfigurableDialogItem(core, true, {
    /**
     * Title and message are string resources, so they follow the locale.
     */
    setTitle(R.string.new_year_title)
    setMessage(R.string.new_year_message)
})
