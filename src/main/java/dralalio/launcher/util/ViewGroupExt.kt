package dralalio.launcher.util

import android.view.View
import android.view.ViewGroup

/**
 * Leaves exactly [count] children in [group]: missing ones are made by [factory] and appended,
 * extra ones are removed from the end.
 */
fun ensureChildCount(group: ViewGroup, count: Int, factory: () -> View) {
    while (group.childCount < count) {
        group.addView(factory())
    }
    if (group.childCount > count) {
        // One call drops the whole tail, so the children that remain keep their indexes and their
        // views.
        group.removeViews(count, group.childCount - count)
    }
}
