/*
 * Shows a test message either as an AlertDialog, which needs a context able to host a dialog, or
 * by starting AlertDialogActivity with the text as an extra.
 */
package jp.co.ixriria.ispeedfx.util

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import jp.co.ixriria.ispeedfx.service.AlertDialogActivity

object TestUtil {

    fun showMessageDialog(context: Context, text: String) {
        AlertDialog.Builder(context)
            .setTitle("Test Message")
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show()
    }

    fun showMessageActivity(context: Context, text: String) {
        val intent = Intent(context, AlertDialogActivity::class.java)

        // NEW_TASK lets this start from a non-activity context; with MULTIPLE_TASK, each call may
        // open its own task.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        intent.putExtra(AlertDialogActivity.PARAMETER_TEXT1, text)
        intent.putExtra(AlertDialogActivity.PARAMETER_TKT, "1")
        intent.putExtra(AlertDialogActivity.PARAMETER_BBT, "1")

        context.startActivity(intent)
    }
}
