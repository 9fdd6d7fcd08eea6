/*
 * String identifiers for the app-lock modes: none, biometrics and pattern.
 */
package jp.co.ixriria.ispeedfx.ng

object AppLock {
    val NONE = "AppLockNone"
    val BIOMETRICS = "AppLockFingerprint"
    val PATTERN = "AppLockPattern"
}
