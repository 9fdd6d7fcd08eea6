/*
 * Turns the browser's redirect into the app into a typed passkey result: Register with a login ID,
 * Error with an error ID, or null. Only URIs with the callback scheme and host are accepted, and
 * the result and action query parameters decide the case.
 */
package jp.co.ixriria.ispeedfx.auth.passkey

import android.content.Intent

import jp.co.ixriria.ispeedfx.App

sealed class PassKeyBrowserData {

    data class Register(val loginId: String) : PassKeyBrowserData()

    data class Error(val errorId: String) : PassKeyBrowserData()

    companion object {

        const val TAG = "PassKeyCallbackData"

        private const val FIDO2_SCHEME = "fx-fido2-callback"

        private const val FIDO2_HOST = "complete"

        private const val KEY_RESULT = "result"

        private const val KEY_ACTION = "action"

        private const val KEY_LOGIN_ID = "loginId"

        private const val KEY_ERROR_ID = "errorId"

        private const val RESULT_SUCCESS = "success"

        private const val RESULT_FAILURE = "failure"

        private const val ACTION_REGISTER = "regist"

        private const val KEY_SEQ_NO = "seqNo"

        private const val KEY_BV_SESSION_ID = "BVsessionId"

        private const val KEY_CHALLENGE = "challenge"

        /**
         * Both result and action must be present, even for a failure where action is unused. For
         * example, result=success&action=regist&loginId=abc gives Register("abc"), and
         * result=failure&action=x&errorId=e1 gives Error("e1"). Any other action, an unknown
         * result or a missing ID gives null.
         */
        fun parse(intent: Intent?): PassKeyBrowserData? = StringBuilder().also { builder ->
            builder.append("parse(").append(intent?.data).append(')').toString()
        }.let {
            when (val uri = intent?.data) {
                null -> null
                else -> {
                    if (uri.scheme != FIDO2_SCHEME || uri.host != FIDO2_HOST) return@let null
                    // Because runCatching is inline, the return@let exits leave the whole let with
                    // null directly, while a thrown exception becomes null through getOrNull.
                    runCatching {
                        val result = uri.getQueryParameter(KEY_RESULT) ?: return@let null
                        val action = uri.getQueryParameter(KEY_ACTION) ?: return@let null
                        when (result) {
                            RESULT_SUCCESS -> {
                                when (action) {
                                    ACTION_REGISTER -> Register(
                                        uri.getQueryParameter(KEY_LOGIN_ID) ?: return@let null
                                    )
                                    else -> null
                                }
                            }
                            RESULT_FAILURE -> Error(
                                uri.getQueryParameter(KEY_ERROR_ID) ?: return@let null
                            )
                            else -> null
                        }
                    }.getOrNull()
                }
            }
        }

    }

}
