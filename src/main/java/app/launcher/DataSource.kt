/*
 * Exposes a HomeSection through items and reports a count through size().
 */
package app.launcher

public interface DataSource {
   public val items: HomeSection

   public fun size(): Int
}
