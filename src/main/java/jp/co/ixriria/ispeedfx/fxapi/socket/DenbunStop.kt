/*
 * Request subtype with no members of its own, the type that stopDenbun returns.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

open class DenbunStop: DenbunRequest()
