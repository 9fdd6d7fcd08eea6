/*
 * Enumerates two alert modes: list and setting.
 */
package jp.co.ixriria.ispeedfx.alert

enum class AlertMode { LIST, SETTING }
