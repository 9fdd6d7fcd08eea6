/*
 * Event payload that pairs a tag with a row, which may be null.
 */
package jp.co.ixriria.ispeedfx.dialogs

import jp.co.ixriria.ispeedfx.ng.BaseRow

class TransactionModeEvent(val tag: String, val row: BaseRow?)
