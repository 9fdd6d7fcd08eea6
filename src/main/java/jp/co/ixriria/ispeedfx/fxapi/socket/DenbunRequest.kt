/*
 * Serializes msgID, uniqueNo and the key/value rows into a buffer, then backpatches the total
 * length and readies the buffer for sending.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

import java.nio.ByteBuffer
import java.util.ArrayList

open class DenbunRequest: Denbun() {
	var rows: MutableList<List<KeyValue>> = ArrayList()
	var requested: Boolean = false

	fun writeToData(buffer: ByteBuffer): Boolean {
		// Total length, filled in at the end
		buffer.putInt(0)

		buffer.putInt((0x3030_3030))			// Header

		// The message ID is written as decimal text at offset 8, where Message.load reads six
		// bytes of it.
		buffer.putIntString(msgID, 6)

		buffer.put('0'.toByte())

		buffer.putLong(0x3030_3030_3030_3030)

		buffer.putShort(0x3030.toShort())

		buffer.putLong(0)

		buffer.putInt(uniqueNo)
		buffer.putInt( 0)

		buffer.put(0x34)

		for(row in this.rows) {
			for(kv in row) {
				buffer.putString(kv.key)
				buffer.putString(kv.value)
			}
		}

		// Overwrites the placeholder int at offset 0 with the byte count written; flip then sets
		// the limit there for reading.
		buffer.putInt(0, buffer.position())
		buffer.flip()
		buffer.position(0)

		return true
	}

	open fun stopDenbun(): DenbunStop? {
		return null
	}
}
