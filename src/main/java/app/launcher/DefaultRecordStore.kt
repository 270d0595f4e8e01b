package app.launcher

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * RecordStore.DEFAULT: keeps the records saved for each host in memory for the life of the
 * process; load gives those of the key's host that match the key and have not expired.
 */
class DefaultRecordStore : RecordStore {
    private val byHost = HashMap<String, List<Cookie>>()

    @Synchronized
    override fun load(key: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired or non-matching records are filtered out on each load but stay in the map.
        return byHost[key.host].orEmpty().filter { it.expiresAt > now && it.matches(key) }
    }

    @Synchronized
    override fun save(key: HttpUrl, records: List<Cookie>) {
        // A save replaces every record held for that host.
        byHost[key.host] = records
    }
}
