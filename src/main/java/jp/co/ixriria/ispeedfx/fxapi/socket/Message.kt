/*
 * Parses a received buffer into message ID, result code, unique number and key/value rows,
 * returning false if any read throws.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

import java.nio.ByteBuffer
import java.util.ArrayList

class Message {
	var msgID: Int = 0
	var uniqueNo: Int = 0
	var result: Int = -1
	var rows: MutableList<List<KeyValue>> = ArrayList()

	val hasError: Boolean
		get() = this.result != 0

	fun load(buffer: ByteBuffer): Boolean {
		try {
			buffer.position(0)
			buffer.seek(8)
			this.msgID = buffer.getIntString(6)

			// The result is one ASCII digit: byte '0' (48) gives 0, so hasError is false, while
			// '1' gives 1.
			this.result = buffer.get() - 48
			buffer.seek(18)

			// At offset 33, the same spot where writeToData puts uniqueNo.
			this.uniqueNo = buffer.getInt()

			val rowCount = buffer.getInt()

			// Skip the one-byte marker before the rows
			buffer.seek(1)

			for(i in 0 until rowCount) {
				if (!buffer.hasRemaining()) {
					break
				}
				val row = ArrayList<KeyValue>()
				// A row ends at an empty key or value, or when the buffer runs out.
				while(buffer.hasRemaining()) {
					val key = buffer.getString()
					if (key.length == 0) {
						break
					}
					val value = buffer.getString()
					if (value.length == 0) {
						break
					}

					row.add(KeyValue(key, value))
				}

				rows.add(row)
			}

			return true
		} catch (ex: Exception) {
			return false
		}
	}
}
