/*
 * Stages of registering and entering a lock, with NG and OK outcomes and an UNKNOWN fallback.
 */
package jp.co.ixriria.ispeedfx.applock

enum class LockStatus {
    REGISTER1ST,
    REGISTER1ST_CONFIRM,
    REGISTER2ND,
    REGISTER_NG,
    REGISTER_OK,
    REGISTER_BIOMETRICS,
    INPUT,
    INPUT_NG,
    INPUT_OK,
    UNKNOWN
}
