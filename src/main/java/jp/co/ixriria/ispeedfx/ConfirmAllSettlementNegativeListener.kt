/*
 * Dialog click listener that reports false to the optional completion handler, whichever button
 * was pressed.
 */
package jp.co.ixriria.ispeedfx

import android.content.DialogInterface

class ConfirmAllSettlementNegativeListener internal constructor(
    private val completionHandler: ((Boolean) -> Unit)?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        completionHandler?.invoke(false)
    }
}
