/*
 * Shows calendar events from the model in a themed list dialog and refreshes its rows when the
 * clock time changes. It registers as a clock listener during construction and unregisters in
 * detach before the base detach runs.
 */
package app.launcher

import android.Manifest
import android.content.Context
import android.view.ContextThemeWrapper
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ListDialog
import dralalio.launcher.imported.ClockPresenter
import dralalio.launcher.util.SdkLevels

class CalendarDialog(
    host: DialogHost,
    model: CalendarDialogModel,
) : ListDialog<CalendarDialogModel>(
    host,
    model,
    R.string.calendar_dialog_title,
    false
), ClockPresenter.TimeChangeListener {

    private val themedContext: Context = ContextThemeWrapper(
        host.activity,
        if (ColorAndWPManager.getUseBlackAsDarkTheme(host.activity)) R.style.weatherLight else R.style.weatherDark
    )
    /**
     * True only when calendar access is off, the device is API 23 or later, and the system asks
     * for a rationale.
     */
    private val showRationale = !model.isEnabled && SdkLevels.hasApi23 && host.activity
        .shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)
    private val adapter = CalendarSheetAdapter(core, themedContext, model, showRationale)

    init {
        core.clockPresenter.addListener(this)
        titleView.typeface = core.fontManager.typeface
        recyclerView.adapter = adapter
    }

    override fun onTimeChanged(time: Long) {
        // Time changes with no events skip the refresh.
        if (model.calendarEvents.isNotEmpty()) {
            adapter.refreshItems()
        }
    }

    override fun detach() {
        core.clockPresenter.removeListener(this)
        super.detach()
    }

    override fun onInsetsApplied() {
        super.onInsetsApplied()
        // The entry animation starts only after the base class has applied insets.
        animateIn()
    }
}
