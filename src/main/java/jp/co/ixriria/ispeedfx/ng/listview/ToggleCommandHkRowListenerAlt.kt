package jp.co.ixriria.ispeedfx.ng.listview

import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * historyRows[index] must be an APIGetOrderHistory.Row; anything else makes the cast throw.
 * Selecting the order that is already selected does nothing.
 */
class ToggleCommandHkRowListenerAlt(private val historyRows: List<BaseRow>, private val index: Int, private val fragment: NGListFragment, private val historyRow: NGListRow, private val originSender: NGListRow, private val rowColor: Int): NGListRow.Listener {
    override fun onSelectRow(sender: NGListRow) {
        val row = historyRows.get(index) as APIGetOrderHistory.Row

        if (fragment.selectedOrderUniqueNumber != row.orderUniqueNumber) {
            fragment.selectedOrderUniqueNumber = row.orderUniqueNumber
            fragment.selectedHistoryRow = historyRow
            // Selection and the running flag are set before the toggle starts.
            fragment.isSelectRowOpenRunning2 = true
            fragment.toggleCommandHistory(historyRow, 300, row, originSender, index, rowColor)
        }
    }

    override fun onLongPressRow(sender: NGListRow) {}

    override fun onDeselectCommand(sender: NGListRow) {}
}
