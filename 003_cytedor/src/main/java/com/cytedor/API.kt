/*
 * Sends one JSON body by POST on a new thread for each call and reports back through HttpListener
 * on the activity's UI thread. Each attempt opens and disconnects its own connection, and attempts
 * follow one another with no pause. Only the first success or the last failure reaches the
 * listener, never both.
 */
package com.cytedor

import android.app.Activity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * JSON requests to the SDK's servers.
 */
class API {

    interface HttpListener {
        fun onResponse(response: JSONObject)
        fun onError(error: String)
    }

    /**
     * POSTs json to url on a background thread, up to retries tries in all. A 2xx reply whose body
     * is a JSON object goes to onResponse, the last failure to onError, both on the UI thread.
     */
    fun postRequest(activity: Activity, url: String, json: JSONObject, listener: HttpListener, retries: Int) {
        Thread {
            var error = "No request was sent"
            // With retries at 0 or below the loop never runs, so onError receives "No request was
            // sent"; with 3 there are at most three attempts.
            for (attempt in 1..retries) {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    // A non-2xx status is turned into a thrown failure so that it is retried like
                    // a network error, and its message names the code.
                    if (code !in 200..299) throw IOException("HTTP $code from $url")
                    // A body that is not a JSON object makes JSONObject throw, and that counts as
                    // a failed attempt too.
                    val response = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    activity.runOnUiThread { listener.onResponse(response) }
                    // Leaves the thread at once, so the onError call after the loop is skipped.
                    return@Thread
                } catch (e: Exception) {
                    // Each failure overwrites the last, so onError reports only the final
                    // attempt's cause.
                    error = e.message ?: e.toString()
                } finally {
                    connection?.disconnect()
                }
            }
            val message = error
            activity.runOnUiThread { listener.onError(message) }
        }.start()
    }
}
