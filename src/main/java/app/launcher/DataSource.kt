package app.launcher

import app.launcher.HomeSection as DataItems

public interface DataSource {
   /**
    * Callers should keep size() consistent with the contents of items.
    */
   public val items: DataItems

   public fun size(): Int
}
