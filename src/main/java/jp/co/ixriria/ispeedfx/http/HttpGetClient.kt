/*
 * Runs an HttpGet on an AsyncTask. The background step connects, streams the body into readFrom
 * and records the status code. The UI-thread step then marks completion and invokes the callback.
 * The callback runs even after a failure, so callers must check isError.
 */
package jp.co.ixriria.ispeedfx.http

import android.os.AsyncTask

import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import jp.co.ixriria.ispeedfx.App

object HttpGetClient {
    private const val TAG = "HttpGetClient"

    /**
     * Used for both the connect and read timeouts. The value is read when each task's background
     * step starts.
     */
    var TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20).toInt()
    fun <T: HttpGet> call(httpGet: T, action: (T) -> Unit) {
        Task(httpGet) {
            action(httpGet)
        }.execute()
    }

    class Task(val httpGet: HttpGet, val action: () -> Unit) : AsyncTask<Void, Int, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            val startTime = System.nanoTime()
            try {
                (URL(httpGet.url).openConnection() as HttpURLConnection).apply {
                    useCaches = false
                    defaultUseCaches = false
                    allowUserInteraction = false
                    doInput = true
                    requestMethod = "GET"
                    connectTimeout = TIMEOUT_MILLIS
                    readTimeout = TIMEOUT_MILLIS
                }.also {
                    try {
                        it.connect()
                        it.inputStream.use { input ->
                            httpGet.readFrom(input)
                        }
                        // Set only after readFrom returns, so an exception while reading leaves
                        // statusCode null and isNetworkError true.
                        httpGet.statusCode = it.responseCode
                        App.v(TAG, "${httpGet::class.java.simpleName} ${(System.nanoTime() - startTime) / 1000} us")
                    } catch (e: FileNotFoundException) {
                        App.e(TAG, "${httpGet::class.java.simpleName} -> $e")
                        httpGet.statusCode = it.responseCode
                        return null
                    } finally {
                        // Runs on every path, including the early return above.
                        it.disconnect()
                    }
                }
            } catch (e: Exception) {
                App.e(TAG, "${httpGet::class.java.simpleName} -> $e")
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            httpGet.completed = true
            action()
        }
    }
}
