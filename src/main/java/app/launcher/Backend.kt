package app.launcher

import okhttp3.internal.connection.QIN2Mh6fEdbkVYp8AoOFxgbz

interface Backend {

    companion object

    fun contentLength(request: Reply): Long

    fun execute(task: Reply): ReplyBody

    fun release()

    fun enqueue(task: Task)

    /**
     * Returns a handle for the delayed task; the delay unit is set by the implementation.
     */
    fun schedule(task: Task, delay: Long): TaskHandle

    /**
     * Nullable return: an implementation may provide no builder.
     */
    fun setDebug(extraDebug: Boolean): Reply.Builder?

    fun flush()

    fun cancel()

    fun gethost(): QIN2Mh6fEdbkVYp8AoOFxgbz
}
