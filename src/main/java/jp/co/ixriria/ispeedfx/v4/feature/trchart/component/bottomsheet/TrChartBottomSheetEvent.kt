package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

/**
 * チャート注文パネルイベント
 */
sealed class TrChartBottomSheetEvent {

    /**
     * 注文パネルを閉じる
     */
    data object OnDismiss : TrChartBottomSheetEvent()

    /**
     * 注文
     * @property orderWithMessage 注文内容
     */
    data class OnOrder(
        val orderWithMessage: TrChartOrderWithMessage,
    ) : TrChartBottomSheetEvent()

    /**
     * 注文確認をクリック
     * @property orderWithMessage 注文内容
     * @property isCorrect 選択した内容が正しいかどうか
     * @property confirmSiteCatalystParameter 選択確認のロギングパラメータ
     */
    data class OnOrderConfirmationClick(
        val orderWithMessage: TrChartOrderWithMessage,
        val isCorrect: Boolean,
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
    ) : TrChartBottomSheetEvent()

    /**
     * 注文サマリーの決済
     * @property selectPairCode 選択ペア銘柄コード
     * @property selectBuySell 選択売買区分
     */
    data class OnSettleOrderSummary(
        val selectPairCode: List<Int>,
        val selectBuySell: List<BuySellCode>,
        val completeSiteCatalystParameter: SiteCatalystParameter?,
    ) : TrChartBottomSheetEvent()

    /**
     * ポジションの決済
     * @property selectNumbers 選択約定番号
     * @property completeSiteCatalystParameter 完了ロギングのパラメータ
     */
    data class OnSettleOrderPosition(
        val selectNumbers: List<String>,
        val completeSiteCatalystParameter: SiteCatalystParameter?,
    ) : TrChartBottomSheetEvent()

    /**
     * ロギング
     * @property pageName ページ名
     * @property channel チャンネル名
     */
    data class Track(
        val pageName: String,
        val channel: String,
    ) : TrChartBottomSheetEvent()

    /**
     * Tickerのsymbol、chart、trend、oscillatorのロギング
     */
    data class TrackTickerSymbolChartTrendOscillator(
        val pageName: String,
        val channel: String,
    ) : TrChartBottomSheetEvent()
}
