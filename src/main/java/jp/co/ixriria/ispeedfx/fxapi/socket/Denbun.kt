/*
 * Base holding the message ID and unique number shared by requests and results.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

open class Denbun {
	var msgID: Int = 0
	var uniqueNo: Int = 0
}
