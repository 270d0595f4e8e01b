package app.launcher

import androidx.recyclerview.widget.RecyclerView

/**
 * The view pool of the lists that show ScreenController's adapter: views of type viewType are kept
 * for reuse up to maxScrap (0: never kept).
 */
class RecycledPool(viewType: Int, maxScrap: Int, adapter: RecyclerView.Adapter<*>) : RecyclerView.RecycledViewPool() {
    /**
     * Applies only to viewType; other view types keep the pool's default limit, and with maxScrap
     * 0 every bind of this type gets a newly created view.
     */
    init {
        setMaxRecycledViews(viewType, maxScrap)
    }
}
