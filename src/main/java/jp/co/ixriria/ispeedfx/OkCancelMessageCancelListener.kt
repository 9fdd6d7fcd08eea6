/*
 * Cancel listener that invokes the optional completion handler with false when the dialog is
 * cancelled.
 */
package jp.co.ixriria.ispeedfx

import android.content.DialogInterface

class OkCancelMessageCancelListener internal constructor(
    private val completionHandler: ((Boolean) -> Unit)?
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        completionHandler?.invoke(false)
    }
}
