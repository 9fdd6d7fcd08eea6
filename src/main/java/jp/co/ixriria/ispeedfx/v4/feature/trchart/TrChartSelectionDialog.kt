package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Currency pair / period picker. Tapping a row hands that item to onClick; the selected row is
 * drawn in the primary colour.
 */
@Composable
fun TrChartSelectionDialog(
    items: List<SelectionItem>,
    onClick: (SelectionItem) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.medium) {
            LazyColumn {
                items(items) { item ->
                    Text(
                        text = item.text,
                        color = if (item.isSelected) MaterialTheme.colorScheme.primary else Color.Unspecified,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onClick(item) }
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}
