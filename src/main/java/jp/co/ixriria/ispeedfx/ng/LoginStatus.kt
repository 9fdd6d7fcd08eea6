/*
 * Four login states, each built with a string key that the enum does not keep.
 */
package jp.co.ixriria.ispeedfx.ng

enum class LoginStatus(key: String) {
    LOGOUT("LoginStatus_logout"),
    VISITOR("LoginStatus_visitor"),
    LIVE("LoginStatus_live"),
    DEMO("LoginStatus_demo"),
}
