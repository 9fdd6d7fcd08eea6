/*
 * Declares a fragment that holds the state of a circle-chart trading screen: view references,
 * order-entry inputs, chart and streaming API handles, bid/ask price tracking, alert switch states
 * and timing constants. The class declares only properties, with no methods. Other code reads and
 * writes these public vars directly, so they act as state shared between that code. Timers posted
 * through the handler run on the main looper, the same thread that touches the views.
 */
package jp.co.ixriria.ispeedfx.screens

import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput

/**
 * Extends NGFragment and adds only properties, so any lifecycle behavior comes from the superclass
 * or from code outside this class.
 */
class CircleScreen : NGFragment() {
    // URL名
    val URL_NAME: String = ""

    // 画面
    lateinit var market_image: ImageView
    /**
     * Every lateinit view here must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException. The nullable views below need null checks instead.
     */
    lateinit var asspeed_image: ImageView
    lateinit var chart_config_circle: ImageButton
    lateinit var chart_config_circle_frame: LinearLayout
    lateinit var chart_config_circle_frame_over: LinearLayout
    lateinit var mini_chart: MiniChartView
    /**
     * Starts as null, so every use must handle the case where it was never assigned.
     */
    var positionInfoView: PositionInfoView? = null
    var buyButton: CircleStreamingButton? = null
    var sellButton: CircleStreamingButton? = null
    /**
     * Stays null until a quantity is stored. As an Int it tops out at 2147483647, while
     * orderableQuantity further down is a Long.
     */
    var quantityValue: Int? = null
    /**
     * These switch views are separate objects from the isHighLowNotificationChecked,
     * isProfitNotificationChecked and isProfitPerformanceChecked Booleans at the end of the class.
     * Setting one does not change the other.
     */
    lateinit var highLowNotificationSwitch: SwitchCompat
    lateinit var profitNotificationSwitch: SwitchCompat
    lateinit var profitPerformanceSwitch: SwitchCompat
    lateinit var profit_performance_switch: SwitchCompat

    // 保有約定のすべて決済のダイアログ
    var streamingAllSettlementConfirmDialog: StreamingAllSettlementConfirmDialog? = null

    /**
     * 画面isresumeフラグ
     */
    var viewComplete = false

    /**
     * Nullable input field, paired with the text size and unit button below for order-quantity
     * entry.
     */
    var orderQuantityInput: NumericInput? = null

    /**
     * Starts at 0.0f until a real size is stored.
     */
    var orderQuantityInputTextSize: Float = 0.0f
    var orderQuantityUnitButton: Button? = null
    var orderLock: ImageView? = null


    // サークルチャートデータAPI
    var circleDataAPI: NGAPIGetChartData? = null
    /**
     * Three independent Int counters all start at 0. Each one tracks its own kind of request, so
     * updating one leaves the others unchanged.
     */
    var chartInvokeID: Int = 0
    var multiBandInfoInvokeID: Int = 0
    var circleInvokeID: Int = 0
    /**
     * Created eagerly at construction, so unlike the API handles it is never null.
     */
    var bidAsk: BidAsk = BidAsk()

    /**
     * Null until a streaming instance is assigned; callers must check before use.
     */
    var streamingAPI: StreamingAPI? = null

    /**
     * 画面のキル中フラグ
     */
    var isActivityKill = false

    // ラインマージンvalue
    var margin: Double = 0.toDouble()

    // 始値bid
    var openingPriceBid: Double = 0.toDouble()

    // 高値bid
    var highPriceBid: Double = 0.toDouble()

    // 現在高値bid
    var currentHighRateBid: Double = 0.toDouble()

    // 現在安値bid
    var currentLowRateBid: Double = 0.toDouble()

    // 安値bid
    var lowPriceBid: Double = 0.toDouble()

    // 始値ask
    var openingPriceAsk: Double = 0.toDouble()

    // 高値ask
    var highPriceAsk: Double = 0.toDouble()

    // 現在高値ask
    var currentHighRateAsk: Double = 0.toDouble()

    // 現在安値ask
    var currentLowRateAsk: Double = 0.toDouble()

    // 安値ask
    var lowPriceAsk: Double = 0.toDouble()

    // 前日比クローズ値bid
    var closingPriceBid: Double = 0.toDouble()
    // 前日比クローズ値ask
    var closingPriceAsk: Double = 0.toDouble()

    // 通貨ペア毎の情報
    var multiBandRow: APIGetMultibandSetting.Row? = null

    // 推奨Bid
    var multiBandRateBid: Double = 0.toDouble()
    // 推奨Ask
    var multiBandRateAsk: Double = 0.toDouble()

    // Bid
    var bid: Double = 0.toDouble()
    // Ask
    var ask: Double = 0.toDouble()

    // スリッページtext
    var slippageInput: NumericInput? = null

    // スリッページvalue
    var slippageValue: Double = 0.toDouble()

    // 注文compledtext
    var executionMessage: String = ""

    // 利益value
    var profitValue: String = ""

    // 損益Pipsvalue
    var plPipsValue: String = ""

    // 安値text点滅カウンター
    var lowTextFlashCounter = 0

    /**
     * Nullable HTTP helper, null until assigned.
     */
    var httpGet: HttpGet? = null

    // get Chartjsonfile
    var getChartFormJson: String = ""

    val orderParamKey: String = ""

    /**
     * 発注可能数量
     */
    var orderableQuantity: Long = 0

    /**
     * 1000パターンフラグtrueは1000
     */
    var is1000 = false

    // intervalスレッドhandler
    var handler: Handler = Handler(Looper.getMainLooper())
    // チャートフォームGETインターバル時間
    val GET_CHART_FORM_INTERVAL: Long = 0
    // 利益pips変更borderpips
    val PERFORMANCE_CHANGE_BORDER_PL_PIPS: Int = 0
    // 約定レートtext非表示までの時間
    val EXECUTION_RATE_TEXT_GONE_TIME: Long = 0
    // 発注ボタン一時グレーアウトの時間
    val ORDER_BUTTON_MOMENT_GRAYOUT_TIME: Long = 0
    // 最新ローソク足何本分をAPI取得する設定
    val NUMBER_OF_BARS: Int = 0
    // 安値text点滅の回数
    val LOW_TEXT_FLASH_COUNT: Int = 0
    // 高値text点滅の回数
    val HIGH_TEXT_FLASH_COUNT: Int = 0
    // 高値安値text点滅の時間
    val HIGH_LOW_TEXT_FLASH_TIME: Long = 0

    // 高値text点滅カウンター
    var highTextFlashCounter: Int = 0

    // レート更新バイブレーターのロックvalue
    var isRateUpdateVibratorLock: Boolean = false

    // レート更新バイブレーターのロック時間
    val RATE_UPDATE_VIBRATOR_LOCK_TIME: Long = 0

    // 高値、安値アラートスイッチのステータスvalue
    var isHighLowNotificationChecked: Boolean = false

    // 利益、損失アラートスイッチのステータスvalue
    var isProfitNotificationChecked: Boolean = false

    // 利益パフォーマンス表示スイッチのステータスvalue
    var isProfitPerformanceChecked: Boolean = false

}
