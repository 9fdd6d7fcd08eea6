/*
 * Holds a mutable integer code paired with a name string.
 */
package jp.co.ixriria.ispeedfx.service

data class MiniAppSymbolChild(
        var code: Int,
        var name: String
)
