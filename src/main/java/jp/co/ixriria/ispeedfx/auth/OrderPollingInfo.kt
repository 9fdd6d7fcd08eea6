/*
 * Holds one member session's order polling: its session time, a coroutine scope on the IO
 * dispatcher, and the job launched there, which cancel() stops.
 */
package jp.co.ixriria.ispeedfx.auth

import jp.co.ixriria.ispeedfx.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

private const val TAG = "OrderPollingInfo"

data class OrderPollingInfo(
    val memberSessionId: String,
    var sessionTime: Long,
    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    var job: Job? = null
) {

    fun cancel() {
        // Errors while cancelling are only logged, never rethrown.
        runCatching {
            job?.cancel()
        }.onFailure {
            App.logD(TAG, "cancel() error:$it")
        }
    }

}
