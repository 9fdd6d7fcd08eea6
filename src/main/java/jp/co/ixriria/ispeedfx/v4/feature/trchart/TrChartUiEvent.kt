package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

/**
 * TRチャート画面でのUIイベントを定義する sealed class
 */
sealed class TrChartUiEvent {
    /**
     * API更新開始 (UI -> ViewModel)
     */
    object Subscribe : TrChartUiEvent()

    /**
     * API更新停止 (UI -> ViewModel)
     */
    object Unsubscribe : TrChartUiEvent()

    /**
     * APIリクエスト送信 (UI -> ViewModel)
     * @param orderWithMessage 発注情報
     */
    data class StartOrderAPI(val orderWithMessage: TrChartOrderWithMessage) : TrChartUiEvent()

    /**
     * 注文履歴更新開始 (UI -> ViewModel)
     */
    object startOrderHistoryAPI : TrChartUiEvent()

    /**
     * 注文履歴更新停止 (UI -> ViewModel)
     */
    object stopOrderHistoryAPI : TrChartUiEvent()

    /**
     * 保有ポジション一覧更新開始 (UI -> ViewModel)
     */
    data class StartPositionListAPI(val isInterval1s: Boolean) : TrChartUiEvent()

    /**
     * 保有ポジション一覧更新停止 (UI -> ViewModel)
     */
    data class StopPositionListAPI(val isInterval1s: Boolean) : TrChartUiEvent()

    /**
     * 保有ポジションサマリ更新開始 (UI -> ViewModel)
     */
    data class StartPositionSummaryAPI(val isInterval1s: Boolean) : TrChartUiEvent()

    /**
     * 保有ポジションサマリ更新停止 (UI -> ViewModel)
     */
    data class StopPositionSummaryAPI(val isInterval1s: Boolean) : TrChartUiEvent()

    /**
     * 決済注文（個別）開始 (UI -> ViewModel)
     */
    data class RequestSettleOrderPosition(
        val selectNumbers: List<String>,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartUiEvent()

    /**
     * 決済注文（一括）開始 (UI -> ViewModel)
     */
    data class RequestSettleOrderSummary(
        val selectPairCode: List<Int>,
        val selectBuySell: List<BuySellCode>,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartUiEvent()
}
