package jp.co.ixriria.ispeedfx.order

/**
 * Key naming the execute row; visible only within this file.
 */
private val EXECUTE_ROW: String = "execute"
