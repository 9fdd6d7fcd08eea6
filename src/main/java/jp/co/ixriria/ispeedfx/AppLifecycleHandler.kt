/*
 * Tracks whether the app is in the foreground and reacts to the process lifecycle. On start it
 * resumes a paused APIInvoker and re-boots the app once boot has completed. On stop it either
 * kills the process or pauses the API, depending on App.isVillage.
 */
package jp.co.ixriria.ispeedfx

import android.os.Process
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker

class AppLifecycleHandler : LifecycleObserver {

    companion object {

        private var foreground: Boolean = false

        val isApplicationForeground: Boolean
            get() = foreground

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppStart() {
        foreground = true

        if (APIInvoker.shared.isPaused) {
            APIInvoker.shared.resumeAPI()
        }

        if (App.isBootComplete) {
            App.instance.boot(true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppStop() {
        foreground = false

        // While App.processingAppLock is set, stopping neither kills the process nor pauses the
        // API.
        if (App.processingAppLock) return

        if (App.isVillage) {
            Process.killProcess(Process.myPid())
        }
        else {
            APIInvoker.shared.pauseAPI()
        }
    }

}
