/*
 * Click listener that invokes the optional completion handler with true, ignoring which button
 * fired.
 */
package jp.co.ixriria.ispeedfx

import android.content.DialogInterface

class OkCancelMessagePositiveListener internal constructor(
    private val completionHandler: ((Boolean) -> Unit)?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        completionHandler?.invoke(true)
    }
}
