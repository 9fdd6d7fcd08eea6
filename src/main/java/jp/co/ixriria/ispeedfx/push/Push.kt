/*
 * Obtains a push registration token and hands it to a callback supplied by the caller. It uses
 * Amazon Device Messaging on Amazon devices and Firebase Cloud Messaging otherwise. The singleton
 * keeps the ADM client and a Firebase initialization flag, so the ADM instance is reused and
 * Firebase is initialized at most once per process. The ADM path does its work in an AsyncTask and
 * reports through onPostExecute, often with null. The FCM path calls back only with a non-empty
 * token.
 */
package jp.co.ixriria.ispeedfx.push

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.amazon.device.messaging.ADM
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.ixriria.ispeedfx.App

object Push {
    fun register(context: Context, callback: (String?)->Unit) {
        if (App.isAmazonDevice) {
            registerForAmazon(context, callback)
        } else {
            registerForPlayService(context, callback)
        }
    }

    /**
     * Created on the first Amazon registration and reused after that; it stays null when
     * constructing ADM fails.
     */
    private var adm: ADM? = null

    private fun registerForAmazon(context: Context, callback: (String?)->Unit) {
        object: AsyncTask<Void?, Void?, String?>() {
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                callback.invoke(result)
            }

            override fun doInBackground(vararg params: Void?): String? {
                var registrationID: String? = null
                if (adm == null) {
                    try {
                        adm = ADM(context)
                    } catch (e: NoClassDefFoundError) {
                        return null
                    }
                }

                if (adm != null) {
                    registrationID = adm!!.registrationId
                }

                // When no ID exists yet, registration is started. Its result is not returned by
                // this task, so the callback gets null on this run.
                if (registrationID == null) {
                    try {
                        if (adm != null) {
                            adm!!.startRegister()
                        }
                    } catch (e: Exception) {
                        return null
                    }
                }

                return registrationID
            }
        }.execute(null, null, null)
    }

    /**
     * compareAndSet lets only the first caller initialize FirebaseApp, even when register is
     * called from several threads.
     */
    private val fcmInitialized = AtomicBoolean(false)
    private fun registerForPlayService(context: Context, callback: (String?)->Unit) {
        try {
            if (fcmInitialized.compareAndSet(false, true)) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId(App.URLs.getValue("FCM_APP_ID"))
                    .setProjectId(App.URLs.getValue("FCM_PRO_ID"))
                    .setApiKey(App.URLs.getValue("FCM_KEY_ID"))
                    .build()

                FirebaseApp.initializeApp(context, options)
            }

            // Token retrieval is asynchronous. On failure, or when the token is empty, the
            // callback is never invoked, so the caller gets no signal.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null && !TextUtils.isEmpty(task.result)) {
                    callback.invoke(task.result!!)
                }
            }
        } catch (e: java.lang.Exception) {
            // registration failures are ignored
        }
    }
}
