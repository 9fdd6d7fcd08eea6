package jp.co.ixriria.ispeedfx.v4.feature.trchart

/**
 * TrチャートからOrderScreenに来た何か
 */
sealed class TrChartOrderScreenState {
    /**
     * 新規注文
     */
    data object NewOrder : TrChartOrderScreenState()

    /**
     * 新規逆指値
     */
    data object NewLimitStop : TrChartOrderScreenState()
}
