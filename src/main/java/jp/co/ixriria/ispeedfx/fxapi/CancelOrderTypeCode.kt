/*
 * Maps each kind of cancelled order to its code string.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class CancelOrderTypeCode(var codeString: String) {

    LEAVE("1"),    // 指値注文(全数量)・逆指値注文(全数量)
    IFD("2"),      // IFD注文
    OCO("3"),      // OCO注文
    IFDOCO("4")    // IFD-OCO注文
}
