/*
 * Snapshots a ConstraintLayoutScope's constraints as a RawConstraintSet. Usable as a () -> Unit
 * callback, it either seeds the start and end states with the snapshot or pushes it through the
 * channel.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

class NewOrderScreenConstraintSetAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet?>
) : () -> Unit {
    override fun invoke() {
        updateConstraintSet()
    }

    // Sends the new constraint set once both states are set; otherwise seeds both states with it.
    fun updateConstraintSet() {
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // A first call, with both states null, only seeds the states. Later calls send. If only
        // one of the two states is null, both are reseeded.
        if (start.value != null && end.value != null) {
            channel.trySend(constraintSet)
        } else {
            start.value = constraintSet
            end.value = start.value
        }
    }
}
