/*
 * Defines the closed set of actions the chart screen sends to its handler, so a `when` over them
 * can be exhaustive. Several cases wrap events from nested settings, order and bottom-sheet
 * components for the handler to forward. Others are lifecycle signals that stop data feeds.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetEvent

/**
 * Adding a case breaks every exhaustive `when` over this class until it is handled.
 */
sealed class TrChartEvent {

    /**
     * チャート設定ボタン
     */
    data class OnClickChartSettings(val visible: Boolean) : TrChartEvent()

    /**
     * フリーズ/Y軸調整 を切り替える
     */
    data object OnClickFreezeYAxis : TrChartEvent()

    /**
     * トレンドラインメニュー
     */
    data class OnSetTrendLineMenu(val visible: Boolean) : TrChartEvent()

    /**
     *　チャート設定
     */
    data class OnChartSettingsEvent(val event: ChartSettingsEvent) : TrChartEvent()

    /**
     * 発注操作イベント
     */
    data class OnOrderEvent(val event: TrChartOrderEvent) : TrChartEvent()

    /**
     * ボトムシートから画面埋め込みコンポーネントのイベント
     */
    data class OnBottomSheetEvent(val event: TrChartBottomSheetEvent) : TrChartEvent()

    /**
     * 通貨ペアコードタップ
     */
    data object OnClickCurrencyPairCode : TrChartEvent()

    /**
     * Periodタップ
     */
    data object OnClickPeriod : TrChartEvent()

    /**
     * Period/Chart ダイアログ選択
     */
    data class OnClickSelectionItem(val item: SelectionItem) : TrChartEvent()

    /**
     * Period/Chart ダイアログを破棄
     */
    data object OnDismissSelectionDialog : TrChartEvent()
    /**
     * Being a data object, every dispatch is the same instance and it carries no payload.
     */
    data object OnClickBidAsk : TrChartEvent()

    /**
     * トレンドラインメニュー
     */
    data object OnClickTrendLineMenu : TrChartEvent()

    /**
     * チャート破棄時に取引ラインのAPIを停止する
     */
    data object StopPositionListAPI : TrChartEvent()
    /**
     * Like StopPositionListAPI, this carries no data, so a handler has to stop each feed on its
     * own event.
     */
    data object StopPositionSummaryAPI : TrChartEvent()
    data object StopOrderHistoryAPI : TrChartEvent()
}
