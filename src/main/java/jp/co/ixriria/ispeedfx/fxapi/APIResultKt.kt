/*
 * Decides whether a result should be shown as a notification: three message codes always qualify,
 * and otherwise any error reason except SERVER does.
 */
@file:JvmName("APIResultKt")

package jp.co.ixriria.ispeedfx.fxapi

fun APIResult.isNotification(): Boolean {
    return when(errorCode) {
        APIMessageCode.REQUIRE_LOGIN.rawValue -> true
        APIMessageCode.REQUIRE_CONFIRM_DOCUMENT.rawValue -> true
        APIMessageCode.LOGOUT.rawValue -> true
        else -> {
            errorReason != ErrorReason.SUCCESS && errorReason != ErrorReason.SERVER
            // *)除）認証、通信およびメンテナンス、エラー以外
        }
    }
}
