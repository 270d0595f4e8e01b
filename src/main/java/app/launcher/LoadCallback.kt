package app.launcher

import java.io.IOException
import okhttp3.Call
import okhttp3.Response

/**
 * Completion callback for a Call: onSuccess with the response, or onFailure with the
 * IOException.
 */
interface LoadCallback {
    fun onSuccess(
        call: Call,
        response: Response
    )

    fun onFailure(call: Call, exception: IOException)
}
