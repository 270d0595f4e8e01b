/*
 * Gives ValueSource of V a second type name and adds no members of its own.
 */
package app.launcher

interface ValueHolder<V> : ValueSource<V>
