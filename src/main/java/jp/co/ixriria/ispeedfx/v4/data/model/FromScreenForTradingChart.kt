/*
 * Has three values; NONE is the only one without a screen description.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * どの画面からチャート表示が要求されたかを表す。
 */
enum class FromScreenForTradingChart {

    NONE,

    /** 単一チャート。 */
    SINGLE_CHART,

    /** Asスピード。 */
    AS_SPEED,

}
