/*
 * Implemented by callers of HttpSender; onResponse also receives the Call that produced the
 * response.
 */
package app.net.callback

import java.io.IOException
import okhttp3.Call
import okhttp3.Response

/**
 * The answer to one HttpSender request: a transport failure, or the HTTP response.
 */
interface NetCallback {
    fun onFailure(e: IOException)

    fun onResponse(call: Call, response: Response)
}
