/*
 * Sheet dialog that shows a RecyclerView, using the dialog_recycler_view layout. All setup runs in
 * init. The title is hidden when it is missing or empty. The list's bottom padding grows by the
 * system window inset. A header view is marked selected while the list can scroll up. An optional
 * pro badge is shown or hidden as requested. A secondary constructor treats a title resource id of
 * 0 as no title.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.launcher.BadgeUtils

import dralalio.launcher.R
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.ViewAnimations

open class ListDialog<Model : DialogPage>(
        host: DialogHost,
        dialogUI: Model,
        titleText: CharSequence?,
        showProBadge: Boolean

) : SheetDialog<Model>(host, dialogUI, R.layout.dialog_recycler_view) {

    protected val titleView: TextView = rootContainer.findViewById(R.id.title_text_view)
    protected val recyclerView: RecyclerView = rootContainer.findViewById(R.id.recycler_view)
    /**
     * The header and badge may be absent from the layout, so they are nullable and checked before
     * use.
     */
    private val headerView: View? = rootContainer.findViewById(R.id.header_view)
    private val proBadge: View? = rootContainer.findViewById(R.id.pro_badge)
    protected val bottomButton: TextView = rootContainer.findViewById(R.id.bottom_button)

    init {
        if (!titleText.isNullOrEmpty()) {
            titleView.visibility = View.VISIBLE
            titleView.text = titleText
        } else {
            titleView.visibility = View.GONE
        }

        // Keep the list content above the bottom system inset
        AppDispatchers.setInsetsListener(recyclerView) { view, insets, padding, _ ->
            val paddingBottom = padding.bottom + insets.systemWindowInsetBottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, paddingBottom)
        }

        // setOnScrollChangeListener needs API 23; on older levels the header's selected state
        // never changes.
        if (SdkLevels.hasApi23 && headerView != null) {
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                headerView.isSelected = recyclerView.canScrollVertically(-1)
            }
        }

        if (proBadge != null) {
            BadgeUtils.setVisible(proBadge, showProBadge)
        }
    }

    /**
     * Title id 0 means no title.
     */
    constructor(host: DialogHost, dialogUI: Model, titleId: Int = 0, showProBadge: Boolean = false) :
            this(host, dialogUI, if (titleId != 0) host.activity.getString(titleId) else null, showProBadge)
}
