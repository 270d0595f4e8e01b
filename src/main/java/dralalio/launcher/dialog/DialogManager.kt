/*
 * Holds at most one current DialogPage in a LiveData, which each registered DialogHost observes as
 * a lifecycle owner. When the value changes, a host's observer creates, re-renders or detaches
 * that host's presenter. Showing a page disposes the page it replaces. Every dismissal path ends
 * in dismissSheet, which disposes the page and clears the value; observers treat the cleared value
 * as an order to detach.
 */
package dralalio.launcher.dialog

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class DialogManager : LifecycleObserver {
    val current: DialogPage?
        get() = liveCurrent.value

    private val liveCurrent =
        MutableLiveData<DialogPage>()

    fun handleBackPress() = dismiss(true)

    fun dismiss(backPressed: Boolean) =
        dismissSheet(null, backPressed)

    /**
     * Returns true only when a page is current, matches toDismiss if one is given, and, on a back
     * press, its onBackPressed returns true. For example, passing a different page returns false
     * and nothing changes.
     */
    fun dismissSheet(toDismiss: DialogPage?, backPressed: Boolean): Boolean {
        return (liveCurrent.value?.let {
            when {
                (toDismiss != null && toDismiss != it) -> false
                backPressed && !it.onBackPressed() -> false
                else -> true
            }
        } ?: false)
            .also {
                if (it) {
                    liveCurrent.value?.dispose()
                    liveCurrent.value = null
                }
            }
    }

    fun show(page: DialogPage) {
        liveCurrent.value?.dispose()
        liveCurrent.value = page
    }

    fun hideCurrent() {
        liveCurrent.value?.let {
            // A page with canDismiss false is left showing; otherwise it is closed without asking
            // onBackPressed.
            if (!it.canDismiss) {
                return
            }
        }
        dismiss(false)
    }

    fun hasCurrent() = current != null

    /** Shows the current page again, in a host that dropped its presenter while it was stopped. */
    fun restore() {
        // Assigning the same value again dispatches it to active observers, so a host that dropped
        // its presenter reaches tryShow again.
        liveCurrent.value?.let { liveCurrent.value = it }
    }

    /**
     * A page is tied to the spec of the first host that shows it. Hosts whose spec is NONE, or
     * differs from that spec, skip the page.
     */
    private fun tryShow(host: DialogHost, page: DialogPage) {
        val destination = page.destination
        val spec = host.spec
        if (spec == DialogDestination.NONE) {
            return
        }
        if (destination != null && destination != spec) {
            return
        }
        page.destination = spec
        host.dialogPresenter = page.createPresenter(host)
    }

    fun register(host: DialogHost) {
        liveCurrent.observe(host, Observer { page ->
            if (page != null) {
                val presenter = host.dialogPresenter
                // A host below STARTED drops its presenter; restore brings it back later.
                if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    presenter?.detach()
                    host.dialogPresenter = null
                } else if (presenter == null) {
                    tryShow(host, page)
                } else if (presenter.model == page) {
                    presenter.render()
                } else {
                    presenter.detach()
                    tryShow(host, page)
                }
            } else {
                host.dialogPresenter?.detach()
                host.dialogPresenter = null
            }
        })
    }
}
