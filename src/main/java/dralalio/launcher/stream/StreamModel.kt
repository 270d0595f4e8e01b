package dralalio.launcher.stream

import app.launcher.ItemRecord
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher's message stream: posts received from the stream are stored with their vote options
 * (HandleMessageCoroutine) and read back newest first for NiagaraStreamActivity.
 */
class StreamModel(val component: AppComponent) {
    /**
     * The database read runs on the IO dispatcher, so a caller on the main thread is not blocked.
     */
    suspend fun posts(): List<ItemRecord> = withContext(Dispatchers.IO) {
        component.dataBase.itemDao().getAllPosts()
    }
}
