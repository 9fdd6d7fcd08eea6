/*
 * AsyncTask that holds a page name, a channel and options. Its background work is empty.
 */
package jp.co.ixriria.ispeedfx

import android.os.AsyncTask

class RATTask(var pageName: String, var channel: String, var option: Map<String, String>? = null) : AsyncTask<Void, Void, Unit>() {
    companion object {
        private var TAG: String = "RATTask"
    }

    var IS_SEND = false
        private set

    /**
     * Returns pgn, the page name behind a fixed prefix, and ssc, the fixed tag; channel and option
     * are not read.
     */
    private fun getParameter(pageName: String, channel: String, option: Map<String, String>? = null): Map<String, String> {
        val params = mutableMapOf<String, String>()
        // パラメータ
        params.put("pgn", "[sAPP_FX_And]" + pageName)
        params.put("ssc", "sAPP_FX_And")
        return params
    }

    override fun doInBackground(vararg params: Void?) {
    }
}
