/*
 * Maps result codes to OK ("1") or NG ("2").
 */
package jp.co.ixriria.ispeedfx.auth

/**
 * リスクベース認証の結果状態を定義
 */
enum class RBAuthResult(val status: String) {
    /** OK */
    OK("1"),

    /** NG */
    NG("2");

    companion object {
        /**
         * Any other code, including an empty one, returns null.
         */
        fun statusOf(status: String): RBAuthResult? {
            return values().find { it.status == status }
        }
    }
}
