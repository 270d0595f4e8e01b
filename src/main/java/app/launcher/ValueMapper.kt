/*
 * Function interface with one argument, so a lambda can supply invoke directly.
 */
package app.launcher

public fun interface ValueMapper<in P1, out R> : Function<R> {
   public operator fun invoke(p1: P1): R
}
