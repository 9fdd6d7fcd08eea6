/*
 * Repeats an action while a pointer stays pressed. After each down event, a coroutine waits an
 * initial delay and then calls the action at a fixed interval until the press is released or
 * cancelled. The running job is kept in remembered state, so a new press or a switch to disabled
 * cancels the previous run first.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Defaults in milliseconds for the wait before the first repeat and for the gap between repeats.
 */
const val DEFAULT_LONG_CLICK_ACTION_DELAY_MILLIS = 100L
const val DEFAULT_LONG_CLICK_ACTION_INTERVAL_MILLIS = 100L

@Composable
fun Modifier.handleLongClick(
    enabled: Boolean,
    action: () -> Unit,
    delayMillis: Long = DEFAULT_LONG_CLICK_ACTION_DELAY_MILLIS,
    intervalMillis: Long = DEFAULT_LONG_CLICK_ACTION_INTERVAL_MILLIS,
): Modifier {
    val coroutineScope = rememberCoroutineScope()

    // At most one repeat job runs at a time, because each new press cancels the previous job
    // before launching its own.
    var autoIncrementJob by remember { mutableStateOf<Job?>(null) }
    // The gesture block below outlives recompositions, so it reads the latest action, delay and
    // interval through these.
    val currentAction by rememberUpdatedState(action)
    val currentDelayMillis by rememberUpdatedState(delayMillis)
    val currentIntervalMillis by rememberUpdatedState(intervalMillis)

    // Keying on enabled restarts this block whenever it changes, so disabling cancels any running
    // job and stops listening for presses.
    return pointerInput(enabled) {
        if (!enabled) {
            autoIncrementJob?.cancel()
            autoIncrementJob = null
            return@pointerInput
        }
        awaitPointerEventScope {
            while (true) {
                // requireUnconsumed = false starts the repeat even if another handler already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                autoIncrementJob?.cancel()
                // Repeat the action while pressed, starting after the initial delay
                autoIncrementJob =
                    coroutineScope.launch {
                        // With both defaults at 100, a press held for 350 ms calls the action at
                        // 100, 200 and 300 ms.
                        delay(currentDelayMillis)
                        while (true) {
                            currentAction()
                            delay(currentIntervalMillis)
                        }
                    }
                // Returns on either release or gesture cancellation, and both end the repeating.
                waitForUpOrCancellation()
                autoIncrementJob?.cancel()
                autoIncrementJob = null
            }
        }
    }
}
