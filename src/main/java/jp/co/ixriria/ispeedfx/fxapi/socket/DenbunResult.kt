/*
 * Base for parsed responses; assignMessage copies the message's ID and unique number and reports
 * success.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

abstract class DenbunResult: Denbun() {
	var message: Message? = null
	var isSnapshot = true

	open fun assignMessage(message: Message): Boolean {
		this.msgID = message.msgID
		this.uniqueNo = message.uniqueNo

		return true
	}
}
