/*
 * Extension helpers for the socket message format on a java.nio.ByteBuffer: zero-terminated
 * strings, fixed-width decimal text, relative seeking, and hex or character dumps that stay empty
 * while DUMP is false.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

import java.nio.ByteBuffer

private const val DUMP = false

/**
 * Writes the UTF-8 bytes followed by a 0 terminator, the form getString reads back.
 */
fun ByteBuffer.putString(s: String) {
	this.put(s.toByteArray())
	this.put(0)
}

/**
 * Writes the decimal digits of n with no padding or terminator; length, when given, sets how many
 * bytes are taken.
 */
fun ByteBuffer.putIntString(n: Int, length: Int? = null) {
	val a = n.toString().toByteArray()
	this.put(a, 0, length ?: a.size)
}

// Reads `length` bytes as decimal text; 0 if they are not a number
fun ByteBuffer.getIntString(length: Int): Int {
	var s = ""
	0.until(length).forEach {
		s += get().toInt().toChar()
	}

	return s.toIntOrNull() ?: 0
}

fun ByteBuffer.seek(offset: Int) {
	this.position(this.position()+offset)
}

// Reads a zero-terminated UTF-8 string
fun ByteBuffer.getString(): String {
	// Finds the terminator with absolute reads that leave the position alone, then reads the text
	// and consumes the 0 byte.
	val start = this.position()
	var end = start
	while (this[end] != 0.toByte()) {
		end++
	}

	val array = ByteArray(end - start)
	this.get(array)
	this.get()

	return String(array, 0, array.size)
}

fun ByteBuffer.peek(): Byte = this[this.position()]

private fun ByteBuffer.toDumpString(putter: StringBuilder.(Byte) -> Unit): String {
	if(!DUMP) return ""

	val result = StringBuilder()

	val pos = this.position()
	val limit = this.limit()

	this.position(0)
	0.until(limit).forEach {
		if(it > 0 && it % 16 == 0) {
			result.append("\n")
		} else if(it > 0 && it % 4 == 0) {
			result.append(" ")
		}

		result.putter(this[it])
		result.append(" ")
	}

	this.position(pos)

	return result.toString()
}

fun ByteBuffer.toHexDumpString() =
	this.toDumpString {
		val s = (it.toInt() and 0xff).toString(16)
		if (s.length == 1) this.append("0")
		this.append(s)
	}

fun ByteBuffer.toCharDumpString() =
	this.toDumpString {
		if(it in 0x20.toByte()..0x7e) {
			this.append(it.toChar())
		} else {
			this.append("?")
		}

		this.append(" ")
	}
