package app.launcher

/**
 * A source of values of type V; [ValueHolder] narrows it.
 */
interface ValueSource<V>
