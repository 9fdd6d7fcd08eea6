package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Dialog listing currency pairs or periods to choose from.
 * @param items Rows to show; the selected one is highlighted and scrolled into view.
 * @param onClick Called with the tapped row.
 * @param onDismiss Called when the dialog is dismissed from outside or by back.
 */
@Composable
fun TrChartSelectionDialog(
    items: List<SelectionItem>,
    onClick: (SelectionItem) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
            val listState = rememberLazyListState(items.indexOfFirst { it.isSelected }.coerceAtLeast(0))
            LazyColumn(state = listState) {
                items(items) { item ->
                    Text(
                        text = item.text,
                        color = if (item.isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onClick(item) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}
