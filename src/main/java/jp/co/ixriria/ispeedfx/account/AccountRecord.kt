/*
 * Describes one account row: label key, indent depth, emphasis and optional button.
 */
package jp.co.ixriria.ispeedfx.account

class AccountRecord(val key: String, val indentLevel: Int, val strong: Boolean = false, val button: AccountRecordButton? = null)
