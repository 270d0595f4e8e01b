package app.launcher

import java.io.IOException

/**
 * Completion callback for an HttpCall: onSuccess with the response, or onFailure with the
 * IOException.
 */
interface LoadCallback {
    fun onSuccess(
        call: HttpCall,
        response: HttpResponse
    )

    fun onFailure(call: HttpCall, exception: IOException)
}
