package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Values added here wait in order until an observer is active, then each is handed to it once.
 */
open class CallbackRegistry<T> {
    /**
     * Values queue here because LiveData keeps only its latest value; the signal only wakes the
     * observer.
     */
    private val pending = ArrayDeque<T>()
    private val signal = MutableLiveData<Unit>()

    fun add(value: T) {
        pending.addLast(value)
        // LiveData's setValue must run on the main thread, so add must too.
        signal.value = Unit
    }

    fun dispatch(value: T) = add(value)

    fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        signal.observe(owner) {
            // Drains the whole queue on each signal, so values added while the owner was inactive
            // all arrive once it becomes active.
            while (pending.isNotEmpty()) observer.onChanged(pending.removeFirst())
        }
    }
}
