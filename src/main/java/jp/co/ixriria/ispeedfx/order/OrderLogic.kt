/*
 * Shows the modal dialog that follows a completed new or settlement order. The dialog lets the
 * user jump to an inquiry screen or the single chart by running a text command through Commander.
 */
package jp.co.ixriria.ispeedfx.order

import android.content.Context
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

object OrderLogic {
    // 取引後ダイアログ
    fun orderAfterDialog(context: Context, row: BaseRow) {
        // Any open transaction-line info dialog is cleared first. Only APINewOrderFOK and
        // APISettleOrderFOK rows produce a dialog; any other row returns before anything is shown.
        App.clearTransactionLineInfoDialog()
        val isOpen = row is APINewOrderFOK.Row
        val message: String
        if (isOpen) {
            message = (row as APINewOrderFOK.Row).message
        } else {
            if (row !is APISettleOrderFOK.Row) {
                return
            } else {
                message = (row as APISettleOrderFOK.Row).message
            }
        }
        val builder = AlertDialog.Builder(context)
        // The first four entries line up with indexes 0 to 3 in the click handler below, so their
        // order must match that command table.
        val list = mutableListOf<CharSequence>(
            "ToOrderInquiry".getLocalized(),
            "ToContractInquiry".getLocalized(),
            "ToPositionInquiry".getLocalized(),
            "ToSingleChart".getLocalized()
        )

        if (isOpen) {
            // New orders add a fifth OK entry. Its index 4 maps to a null command, so tapping it
            // only dismisses the dialog.
            list.add("OK".getLocalized())
            SiteCatalyst.shared.track("order:open:streaming:complete", "order")
        } else {
            SiteCatalyst.shared.track("order:close:streaming:complete", "order")
        }

        val adapter = OrderAfterDialogListAdapter(context, list)
        val listView = ListView(context)
        listView.adapter = adapter

        builder.setTitle(message)
        builder.setView(listView)
        val alertDialog = builder.create()
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, index, _ ->
                val command: String? = when (index) {
                    0    -> "open " + NGFXViews.orderInquiry
                    1    -> "open " + NGFXViews.contractInquiry
                    2    -> "open " + NGFXViews.positionInquiry
                    3    -> "open " + NGFXViews.singleChart
                    else -> null
                }
                if (command!=null) Commander.runCommand(command)
                alertDialog.dismiss()
            }
        // Neither the back key nor an outside tap closes the dialog, so it ends only through a
        // list tap.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }
}
