package jp.co.ixriria.ispeedfx.fxapi.socket

/**
 * One field of a Denbun row, e.g. KeyValue("F010", "1"). Both are written and read as
 * NUL-terminated strings.
 */
data class KeyValue(val key: String, val value: String)
