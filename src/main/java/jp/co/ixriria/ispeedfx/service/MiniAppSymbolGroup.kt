/*
 * Holds a mutable integer code with separate title and name strings.
 */
package jp.co.ixriria.ispeedfx.service

data class MiniAppSymbolGroup(
        var code: Int,
        var title: String,
        var name: String
)
