/*
 * Marker event posted when the user abandons the app lock.
 */
package jp.co.ixriria.ispeedfx.applock

class AppLockCancelEvent
