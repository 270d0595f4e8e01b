package app.launcher

/** Accepts events and dispatches them; the callback hears how the dispatch went. */
internal interface EventChannel<T> {
    /**
     * The outcome arrives through the callback, not as a return value.
     */
    fun dispatch(event: EventRecord<T>, callback: DispatchCallback)
}

/** One event carrying a payload of type T. */
internal interface EventRecord<T>

/** Told how a dispatched request went. */
internal interface DispatchCallback

/** Builds the outgoing calls for requests. */
internal interface RequestFactory

/** Sends a built request on. */
internal interface RequestDispatcher {
    /**
     * The outcome arrives through the callback.
     */
    fun send(request: Request, callback: DispatchCallback)
}

/** Converts a value of type F to type T. */
internal interface ValueConverter<F, T>
