/*
 * Each value's status string is sent as the actionType parameter.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class RBAuthActionType(val status: String) {
    LOGIN_FAILED("0"),
    LOGIN_SUCCEEDED("1")
}
