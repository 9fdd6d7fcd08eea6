/*
 * A bare Android Service subclass that defines nothing beyond the required binding hook.
 */
package jp.co.ixriria.ispeedfx.popup

import android.app.Service
import android.content.Intent
import android.os.IBinder

class NGPopupService : Service() {

    override fun onBind(intent: Intent?): IBinder? {

        TODO("not implemented")
    }
}
