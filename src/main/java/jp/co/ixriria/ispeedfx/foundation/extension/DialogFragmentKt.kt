/*
 * Closes a dialog after reporting its result to the parent fragment twice: once as an activity
 * result carrying the Bundle in an Intent, and once through onDialogResult when the parent is an
 * NGFragment.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment

/**
 * ダイアログを閉じて結果を通知する
 * 親Fragmentが受け取れるように、結果をIntentに載せてdismissする
 */
fun DialogFragment.dismissWithResult(result: Bundle? = null) {
    val parentFragment = this.parentFragment
    val intent = Intent()
    if (result != null)
        intent.putExtra( ArgumentKeys.RESULT, result)
    parentFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    if (parentFragment is NGFragment) {
        // tag!! throws when the dialog has no tag, so it must be shown with one.
        parentFragment.onDialogResult(this.tag!!, result)
    }
    this.dismiss()
}
