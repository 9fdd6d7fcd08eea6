/*
 * Maps risk judgement status codes, from confirming to excluded, onto enum states.
 */
package jp.co.ixriria.ispeedfx.auth

// リスクベース認証のステータス

/**
 * リスクベース認証の結果状態を定義
 */
enum class RiskJudgeStatus(val status: String) {
    /** リスク判定中状態 */
    CONFIRMING("0"),

    /*** リスク無し */
    NO_RISK("1"),

    /** リスクあり */
    RISK("3"),

    /** リスクあり・認証済 */
    RISK_VERIFIED("4"),

    /** SKIP(リスク判定処理が行われない) */
    EXCLUDED("9");

    companion object {
        /**
         * Searches the values in order by code. Unlisted codes such as "2" return null.
         */
        fun statusOf(status: String): RiskJudgeStatus? {
            return values().find { it.status == status }
        }
    }
}
