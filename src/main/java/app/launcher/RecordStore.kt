package app.launcher

import okhttp3.Cookie as CalendarRecord
import okhttp3.HttpUrl as RecordKey

public interface RecordStore {
   public fun load(key: RecordKey): List<CalendarRecord>

   public fun save(key: RecordKey, records: List<CalendarRecord>)

   public companion object {
      // A shared instance exposed as a static field for Java callers.
      @JvmField
      public val DEFAULT: RecordStore = DefaultRecordStore()
   }
}
