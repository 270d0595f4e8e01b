/*
 * Loads and saves cookie lists keyed by URL, with DefaultRecordStore available as a shared
 * instance.
 */
package app.launcher

import okhttp3.Cookie
import okhttp3.HttpUrl

public interface RecordStore {
   public fun load(key: HttpUrl): List<Cookie>

   public fun save(key: HttpUrl, records: List<Cookie>)

   public companion object {
      @JvmField
      public val DEFAULT: RecordStore = DefaultRecordStore()
   }
}
