package jp.co.ixriria.ispeedfx.ng

import android.content.Intent
import android.os.Bundle
import jp.co.ixriria.ispeedfx.App

val RELAY_POP_TO_TOP = 11
private const val TAG = "RelayActivity"

/**
 * Does nothing when the fragment is not hosted by a RelayActivity. A null target or tag is sent as
 * an empty string.
 */
fun NGFragment.finish(code: Int = 0, result: Bundle? = null) {
    (context as? RelayActivity)?.let { activity ->
        // The result intent is only built when there is a result to deliver
        if (result != null) {
            Intent().apply {
                putExtra(ArgumentKeys.RESULT, result)
                putExtra(ArgumentKeys.NAME, activity.target ?: "")
                putExtra(ArgumentKeys.TAG, activity.tag ?: "")
            }
        } else {
            null
        }.also {
            activity.setResult(code, it)
            activity.finish()
        }
    }
}

fun NGFragment.backToTop(command: String? = null) {
    (context as? RelayActivity)?.let { activity ->
        App.backToTopCommand = command
        activity.setResult(RELAY_POP_TO_TOP)
        activity.finish()
    }
}
