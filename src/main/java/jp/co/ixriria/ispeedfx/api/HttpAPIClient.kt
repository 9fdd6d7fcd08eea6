/*
 * Runs an HttpAPI request on an AsyncTask and fills in its result fields. call wraps the api and
 * its callback in a Task. doInBackground POSTs to api.url and reads the first field of the first
 * line as resultCode. On success it passes every later line to parseLine; otherwise it keeps the
 * second line as errorMessage. It then records the HTTP status. onPostExecute marks the api
 * completed and runs the callback, so results should be read only inside that callback.
 */
package jp.co.ixriria.ispeedfx.api

import android.os.AsyncTask
import jp.co.ixriria.ispeedfx.App
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object HttpAPIClient {
    private const val TAG = "HttpAPIClient"
    /**
     * Used as both the connect and the read timeout, here 20 × 1000 = 20000 ms. It is read on
     * every request, so a change affects later calls.
     */
    var TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20).toInt()

    class Task(
        val api: HttpAPI,
        val action: () -> Unit
    ) : AsyncTask<Void, Int, Void?>() {
        override fun doInBackground(vararg params: Void): Void? {
            val t0 = System.nanoTime()
            var urlConnection: HttpURLConnection
            try {
                urlConnection = URL(api.url).openConnection() as HttpURLConnection
            } catch (e: Exception) {
                App.shared.error { "${api::class.java.simpleName} -> $e" }
                // Returning here leaves statusCode null, so isNetworkError reports true;
                // onPostExecute still runs and calls the action.
                return null
            }
            try {
                urlConnection.useCaches = false
                urlConnection.defaultUseCaches = false
                urlConnection.allowUserInteraction = false
                urlConnection.doInput = true
                urlConnection.requestMethod = "POST"
                urlConnection.connectTimeout = TIMEOUT_MILLIS
                urlConnection.readTimeout = TIMEOUT_MILLIS
                urlConnection.connect()
                urlConnection.inputStream.use {
                    val bufferReader = it.bufferedReader(Charsets.UTF_8)
                    // For example, a first line of "0\tOK" gives resultCode 0. A non-numeric field
                    // throws NumberFormatException, which the generic catch below handles.
                    api.resultCode = bufferReader.readLine().split("\t")[0].toInt()
                    if (api.resultCode == HttpAPI.SUCCESS) {
                        var line: String
                        while (true) {
                            line = bufferReader.readLine() ?: break
                            api.parseLine(line)
                        }
                    } else {
                        api.errorMessage = bufferReader.readLine()
                    }
                }
                // This is set only after the whole body has been read, so any exception during
                // reading or parsing leaves statusCode null.
                api.statusCode = urlConnection.responseCode
                App.shared.info {
                    "${api::class.java.simpleName} ${(System.nanoTime() - t0) / 1000} us"
                }
                return null
            } catch (e: FileNotFoundException) {
                App.shared.error { "${api::class.java.simpleName} -> $e" }
                // an error response still carries its HTTP status code
                try {
                    api.statusCode = urlConnection.responseCode
                } catch (e: Exception) {
                    App.shared.error { "${api::class.java.simpleName} -> $e" }
                }
            } catch (e: Exception) {
                // Other failures also leave statusCode unset, so callers see them as network
                // errors.
                App.shared.error { "${api::class.java.simpleName} -> $e" }
            } finally {
                try {
                    // Runs on every path and closes the error stream when the connection has one
                    // before disconnecting.
                    urlConnection.errorStream?.close()
                } catch (e: Exception) {
                    App.shared.error { "${api::class.java.simpleName} -> $e" }
                }
                urlConnection.disconnect()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // Runs on the main thread after doInBackground returns, including the early-return
            // path.
            api.completed = true
            action()
        }
    }

    fun <T : HttpAPI> call(api: T, action: (api: T) -> Unit) {
        // Each call builds a new Task; execute uses AsyncTask's default serial executor, so
        // requests run one after another.
        Task(api) { action(api) }.execute()
    }
}
