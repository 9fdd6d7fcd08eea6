package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.yield

// Yields once, then puts the caret at the end of the current text.
suspend fun moveCursorToEnd(textFieldValue: MutableState<TextFieldValue>) {
    yield()
    // The length is read after yielding, so a text change made before resuming still puts the
    // caret at its end.
    textFieldValue.value = textFieldValue.value.copy(
        selection = TextRange(textFieldValue.value.text.length)
    )
}
