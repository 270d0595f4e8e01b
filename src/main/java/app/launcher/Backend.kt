/*
 * Declares an OkHttp-typed backend contract: reading a response's length and body, queuing or
 * delaying tasks (delay returns a TaskHandle), debug builder, flush, cancel, release.
 */
package app.launcher

import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.concurrent.Task
import okhttp3.internal.connection.RealConnection

interface Backend {

    companion object

    fun contentLength(response: Response): Long

    fun execute(response: Response): ResponseBody

    fun release()

    fun enqueue(task: Task)

    fun schedule(task: Task, delay: Long): TaskHandle

    fun setDebug(extraDebug: Boolean): Response.Builder?

    fun flush()

    fun cancel()

    fun gethost(): RealConnection
}
