/*
 * Holds the immutable UI state of a chart order-entry panel, and returns a modified copy for each
 * user action. The order being built lives in `tempOrder`, including its order lines. The fields
 * beside it keep what the text boxes show (`*Text`) and the last chosen settlement rates and trail
 * (`temp*`). Text-change handlers accept loose input and parse it, while focus-lost handlers clamp
 * the value to the currency symbol's range and reformat the text. The remembered `temp*` values
 * survive checkbox and STOP/TRAIL switches. `orderKind` is derived from `screenState` and the two
 * checkboxes, and `replaceOnOrderChange` rebuilds `tempOrder` for that kind.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertCommaText
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.formatRate
import jp.co.ixriria.ispeedfx.foundation.extension.getFormatTrail
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.util.OrderLogic
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TRAIL_MAX
import jp.co.ixriria.ispeedfx.v4.data.model.TRAIL_MIN
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType
import kotlin.math.max

/**
 * @param visible 表示中フラグ
 * @param screenState 注文画面表示状態 null:注文なし, NewOrder:新規注文, NewLimitStop:新規指値逆指値
 * @param currencyPairCode 通貨ペアコード
 * @param currentRate 最新のレート
 * @param askClose カレントレート ask
 * @param bidClose カレントレート bid
 * @param tempOrder 注文発注画面で入力中の注文データ
 * @param order 注文データ
 * @param quantityLotsText 数量入力テキスト
 * @param newRateText 新規希望レート入力テキスト
 * @param limitText 決済利食い希望レート入力テキスト
 * @param tempSettlementLimitRate 決済利食い希望レート(一時保持)
 * @param stopLossText 決済逆指値希望レート入力テキスト
 * @param tempSettlementStopLossRate 決済逆指値希望レート(一時保持)
 * @param trailText トレール入力テキスト
 * @param tempTrail トレール幅(一時保持)
 * @param settlementStopLossExecutionCondition 決済逆指値 実行条件(STOP or TRAIL)
 * @param settlementExpiration 決済注文 有効期限
 * @param limitChecked 利食いチェック状態
 * @param stopLossChecked 逆指値チェック状態
 * @param skipConfirmationChecked 確認画面スキップチェック状態
 */
data class TrChartOrderUiState(
    val visible: Boolean = false,
    val screenState: TrChartOrderScreenState? = null,
    val currencyPairCode: Int = 0,
    val currentRate: CurrentRate = CurrentRate(),
    val askClose: Double = Double.NaN,
    val bidClose: Double = Double.NaN,
    val tempOrder: TempOrder = TempOrder(),
    val order: Order? = null,
    val quantityLotsText: String = "1",
    val newRateText: String = "",
    val limitText: String? = null,
    val tempSettlementLimitRate: Double? = null,
    val stopLossText: String? = null,
    val tempSettlementStopLossRate: Double? = null,
    val trailText: String? = null,
    val tempTrail: Double? = null,
    val settlementStopLossExecutionCondition: ExecutionConditionCode = DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION,
    val settlementExpiration: ExpirationCode? = null,
    val limitChecked: Boolean = false,
    val stopLossChecked: Boolean = false,
    val skipConfirmationChecked: Boolean = false
) {
    /**
     * This is a body property, so it is computed in the constructor and recomputed on every
     * `copy`, which always reflects the current `tempOrder`. It is null when the quantity or the
     * buy/sell side is missing. Otherwise it is the estimated P/L between the new-order rate line
     * and the settlement limit line.
     */
    val limitEstimatedPl = tempOrder.quantity?.let { tempOrderQuantity ->
        tempOrder.buySellCode?.let { tempOrderBuySellCode ->
            OrderLogic.calculateEstimatedPL(
                buySellCode = tempOrderBuySellCode,
                quantity = tempOrderQuantity,
                newRate = tempOrder.orderLinesState.newRate.value,
                settlementRate = tempOrder.orderLinesState.settlementLimitRate.value,
            )
        }
    }
    /**
     * Works the same way as `limitEstimatedPl`, but measures to the settlement stop-loss line
     * instead of the limit line.
     */
    val stopLossEstimatedPl = tempOrder.quantity?.let { tempOrderQuantity ->
        tempOrder.buySellCode?.let { tempOrderBuySellCode ->
            OrderLogic.calculateEstimatedPL(
                buySellCode = tempOrderBuySellCode,
                quantity = tempOrderQuantity,
                newRate = tempOrder.orderLinesState.newRate.value,
                settlementRate = tempOrder.orderLinesState.settlementStopLossRate.value,
            )
        }
    }

    /**
     * 状態をリセットして通貨ペア・レート・注文データを差し替える
     */
    fun replaceWithReset(
        currencyPairCode: Int,
        currentRate: CurrentRate,
        tempOrder: TempOrder,
        skipConfirmationChecked: Boolean,
    ): TrChartOrderUiState {
        // Starts from a default instance, so every input text, remembered rate, checkbox,
        // settlement expiration, stop execution condition and `order` returns to its default. Only
        // visibility, screen state and ask/bid closes are carried over, plus the values passed in.
        // The quantity text is rebuilt from the new `tempOrder`, and it is empty when that order
        // has no lot count.
        return TrChartOrderUiState().copy(
            visible = visible,
            screenState = screenState,
            currencyPairCode = currencyPairCode,
            currentRate = currentRate,
            askClose = askClose,
            bidClose = bidClose,
            tempOrder = tempOrder,
            quantityLotsText = tempOrder.quantityLots?.convertCommaText() ?: "",
            skipConfirmationChecked = skipConfirmationChecked,
        )
    }

    /**
     * 最新レートを反映し、新規注文の執行条件を再計算する
     */
    fun replaceCurrentRate(currentRate: CurrentRate): TrChartOrderUiState {
        // The parameter `currentRate` shadows the property here, so the limit/stop decision uses
        // the incoming rate, not the stored one. Whether the entered new rate acts as a limit or a
        // stop depends on where it sits against the current rate for the chosen side. It therefore
        // has to be re-evaluated on every rate tick. The result is null while no side is chosen.
        val newNewRateExecutionCondition = tempOrder.buySellCode?.let {
            OrderLogic.getNewLimitOrStopLoss(it, currentRate.getValue(it), tempOrder.orderLinesState.newRate.value)
        }
        // The same condition is written both into the order-line state and into
        // `newExecutionCondition`, which keeps the two in step.
        return copy(
            currentRate = currentRate,
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewRateExecutionCondition(newNewRateExecutionCondition),
                newExecutionCondition = newNewRateExecutionCondition,
            ),
        )
    }

    /**
     * 注文発注タブ 通貨 -ボタンクリック
     */
    fun replaceOnQuantityLotsMinusClick(): TrChartOrderUiState {
        // The lower bound is one lot. For example, 1 becomes 0 and is raised back to 1. A null lot
        // count takes the `?: 0` path and also ends at 1.
        return replaceQuantityLots(max((tempOrder.quantityLots?.minus(1) ?: 0), 1))
    }

    /**
     * 注文発注タブ 通貨 +ボタンクリック
     */
    fun replaceOnQuantityLotsPlusClick(): TrChartOrderUiState {
        // Raises the count by one, up to a cap that depends on the trade unit. A null lot count,
        // or a null trade unit, yields 1.
        return replaceQuantityLots(
            tempOrder.quantityLots?.let { quantityLots ->
                when (tempOrder.orderUnitKbnCode) {
                    // With no trade unit there is no cap to apply, so the branch gives null and
                    // the outer `?: 1` resets the count to 1.
                    null -> null
                    OrderUnitKbnCode.TRADE_UNIT_1000 -> {
                        // The 1000-unit cap is 9999 lots. For example, 9998 becomes 9999, and 9999
                        // stays at 9999.
                        if (quantityLots < 9999) quantityLots + 1
                        else 9999
                    }
                    // The 10000-unit cap is 999 lots.
                    OrderUnitKbnCode.TRADE_UNIT_10000 -> {
                        if (quantityLots < 999) quantityLots + 1
                        else 999
                    }
                }
            } ?: 1
        )
    }

    /**
     * 注文発注タブ 通貨
     */
    fun replaceQuantityLots(quantityLots: Int): TrChartOrderUiState {
        // Writes the number and its comma-formatted text together, so the field always shows the
        // value that the order holds. No range check is done here.
        return copy(
            tempOrder = tempOrder.copy(quantityLots = quantityLots),
            quantityLotsText = quantityLots.convertCommaText(),
        )
    }

    /**
     * 注文発注タブ 通貨
     */
    fun replaceQuantityLotsText(quantityLotsText: String): TrChartOrderUiState {
        // Strips every non-digit, so "1,200" parses as 1200 and the text is reformatted from that
        // number. If no digits remain, or the number is too large for an Int, the previous lot
        // count is kept and the raw text is left as typed. Range checks are left to
        // `replaceOnQuantityTextFocusLost`.
        val newQuantityLots = quantityLotsText.filter(Char::isDigit).toIntOrNull()
        return copy(
            tempOrder = tempOrder.copy(quantityLots = newQuantityLots ?: tempOrder.quantityLots),
            quantityLotsText = newQuantityLots?.convertCommaText() ?: quantityLotsText,
        )
    }

    /**
     * 注文発注タブ ミニ/スタンダード
     */
    fun replaceOrderUnitKbn(orderUnitKbnCode: OrderUnitKbnCode): TrChartOrderUiState {
        // The lot caps differ between units, so switching unit resets the quantity to 1 lot and
        // its text as well.
        return copy(tempOrder = tempOrder.copy(orderUnitKbnCode = orderUnitKbnCode)).replaceQuantityLots(1)
    }

    /**
     * 注文発注タブ 注文有効期限
     */
    fun replaceNewExpirationCode(expirationCode: ExpirationCode): TrChartOrderUiState {
        return copy(tempOrder = tempOrder.copy(newExpiration = expirationCode))
    }

    /**
     * 注文発注タブ BUY/SELLボタンクリック
     */
    fun replaceBuySellCode(buySellCode: BuySellCode): TrChartOrderUiState {
        // Passes the stored current rate for the chosen side into `tempOrder.replaceBuySellCode`,
        // together with a fixed `true`.
        return copy(
            tempOrder = tempOrder.replaceBuySellCode(
                buySellCode,
                currentRate.getValue(buySellCode),
                true,
            )
        )
    }

    /**
     * 売買区分をリセットする
     */
    fun resetBuySellCode(): TrChartOrderUiState {
        return copy(
            tempOrder = tempOrder.resetBuySellCode()
        )
    }

    /**
     * 注文発注タブ -1P -1bp ASK+ BID- +1bp +1P ボタンクリック
     */
    fun replaceOnNewRateButtonTypeClick(rateButtonType: RateButtonType): TrChartOrderUiState {
        // The helper returns `(null, null)` when no new rate is set or the currency pair has no
        // symbol. In that case the text keeps its old value, but the stored new rate and its
        // execution condition are both set to null.
        val (newRate, newRateText) = getRateOnRateXButtonTypeClick(
            rate = tempOrder.orderLinesState.newRate.value,
            rateButtonType = rateButtonType,
        )
        // The inner `it` is the side. The condition is only computed when both the new rate and
        // the side exist, and is otherwise null.
        val newNewRateExecutionCondition = newRate?.let {
            tempOrder.buySellCode?.let {
                OrderLogic.getNewLimitOrStopLoss(it, currentRate.getValue(it), newRate)
            }
        }
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewRateValue(newRate),
                newExecutionCondition = newNewRateExecutionCondition,
            ),
            newRateText = newRateText ?: this.newRateText,
        )
    }

    /**
     * 注文発注タブ -1P -1bp ASK+ BID- +1bp +1P ボタンクリック
     */
    fun replaceOnSettlementLimitButtonTypeClick(rateButtonType: RateButtonType): TrChartOrderUiState {
        // Uses the same button helper as the new rate, applied to the settlement limit line. It
        // also stores the result in `tempSettlementLimitRate`, so it is reused when the order kind
        // is rebuilt.
        val (newRate, newRateText) = getRateOnRateXButtonTypeClick(
            rate = tempOrder.orderLinesState.settlementLimitRate.value,
            rateButtonType = rateButtonType,
        )
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementLimitRateValue(newRate),
            ),
            limitText = newRateText ?: this.limitText,
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * 注文発注タブ -1P -1bp ASK+ BID- +1bp +1P ボタンクリック
     */
    fun replaceOnSettlementStopButtonTypeClick(rateButtonType: RateButtonType): TrChartOrderUiState {
        // Uses the same button helper, applied to the settlement stop-loss line. The result is
        // remembered in `tempSettlementStopLossRate`.
        val (newRate, newRateText) = getRateOnRateXButtonTypeClick(
            rate = tempOrder.orderLinesState.settlementStopLossRate.value,
            rateButtonType = rateButtonType,
        )
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementStopLossRateValue(newRate),
            ),
            stopLossText = newRateText ?: this.stopLossText,
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * 注文発注タブ トレール -/+ボタン pipsボタンクリック
     */
    fun replaceOnTrailButtonTypeClick(trailButtonType: TrailButtonType): TrChartOrderUiState {
        // The ±1 buttons step the current trail by the button's `delta` and clamp it into
        // `TRAIL_MIN..TRAIL_MAX`.
        val newTrail = when (trailButtonType) {
            TrailButtonType.MINUS_ONE,
            TrailButtonType.PLUS_ONE -> {
                (tempOrder.orderLinesState.trail.value + trailButtonType.delta).coerceIn(TRAIL_MIN, TRAIL_MAX)
            }
            // The preset pip buttons replace the trail outright with their `pips` value, without
            // clamping.
            TrailButtonType.PIPS_10,
            TrailButtonType.PIPS_30,
            TrailButtonType.PIPS_50,
            TrailButtonType.PIPS_100 -> {
                trailButtonType.pips
            }
        }
        // The trail is stored on the order line, in the formatted text and in `tempTrail`.
        // `tempTrail` is what `replaceOnOrderChange` and the STOP/TRAIL switch read back.
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceTrailValue(newTrail)
            ),
            trailText = newTrail.getFormatTrail(),
            tempTrail = newTrail,
        )
    }

    /**
     * -1P -1bp ASK+ BID- +1bp +1P ボタンクリック対応関数
     */
    private fun getRateOnRateXButtonTypeClick(rate: Double?, rateButtonType: RateButtonType): Pair<Double?, String?> {
        // Without a current rate there is nothing to step from. The null pair tells callers to
        // keep their existing text.
        if (rate == null) return null to null
        // An unknown currency pair has no pip size or range, so no change is made.
        val symbol = symbol(currencyPairCode) ?: return null to null
        // The P buttons step by one `pipUnit`, and the bp buttons step by a tenth of it. For
        // example, if `pipUnit` were 0.01, then 150.000 with MINUS_ONE_DIGIT would become 149.999.
        // The result is then clamped into the symbol's min/max rate.
        val newRate = when(rateButtonType) {
            RateButtonType.MINUS_ONE_PIP -> {
                rate - symbol.pipUnit
            }
            RateButtonType.PLUS_ONE_PIP -> {
                rate + symbol.pipUnit
            }
            RateButtonType.MINUS_ONE_DIGIT -> {
                rate - symbol.pipUnit * 0.1
            }
            RateButtonType.PLUS_ONE_DIGIT -> {
                rate + symbol.pipUnit * 0.1
            }
            // ASK+ and BID- ignore the line's rate and start from the stored `askClose` /
            // `bidClose`, offset by a tenth of a pip. For them the input rate only matters for the
            // null check above.
            RateButtonType.ASK_PLUS -> {
                askClose + symbol.pipUnit * 0.1
            }
            RateButtonType.BID_MINUS -> {
                bidClose - symbol.pipUnit * 0.1
            }
        }.coerceIn(symbol.minRate, symbol.maxRate)
        // Returns the clamped rate, together with its text at the symbol's number of decimal
        // digits.
        return newRate to newRate.format(
            decimalDigits = symbol.decimalDigits,
        )
    }


    /**
     * Takes an already numeric rate, unlike the text variants. It clamps the rate into the
     * symbol's range when the symbol is known, and uses it raw otherwise. The limit/stop condition
     * is recomputed and the text is reformatted from the rate.
     */
    fun replaceOnNewRateChange(rate: Double): TrChartOrderUiState {
        val newRate = symbol(currencyPairCode)?.let { symbol ->
            rate.coerceIn(symbol.minRate, symbol.maxRate)
        } ?: rate
        val newNewRateExecutionCondition = tempOrder.buySellCode?.let {
            OrderLogic.getNewLimitOrStopLoss(it, currentRate.getValue(it), newRate)
        }
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewRateValue(newRate),
                newExecutionCondition = newNewRateExecutionCondition,
            ),
            newRateText = newRate.formatRate(currencyPairCode),
        )
    }

    /**
     * Clamps the same way, but only updates the OCO1 line value. No text or remembered rate is
     * touched.
     */
    fun replaceOnNewOco1Change(rate: Double): TrChartOrderUiState {
        val newRate = symbol(currencyPairCode)?.let { symbol ->
            rate.coerceIn(symbol.minRate, symbol.maxRate)
        } ?: rate
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewOco1RateValue(newRate)
            )
        )
    }

    /**
     * Works like the OCO1 handler, but for the OCO2 line value only.
     */
    fun replaceOnNewOco2Change(rate: Double): TrChartOrderUiState {
        val newRate = symbol(currencyPairCode)?.let { symbol ->
            rate.coerceIn(symbol.minRate, symbol.maxRate)
        } ?: rate
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewOco2RateValue(newRate)
            )
        )
    }

    /**
     * 決済利食い希望レート変化
     */
    fun replaceOnSettlementLimitRateChange(rate: Double): TrChartOrderUiState {
        // Besides the line value, this updates the limit text and `tempSettlementLimitRate`, so a
        // later rebuild of the order kind keeps this rate.
        val newRate = symbol(currencyPairCode)?.let { symbol ->
            rate.coerceIn(symbol.minRate, symbol.maxRate)
        } ?: rate
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementLimitRateValue(newRate)
            ),
            limitText = newRate.formatRate(currencyPairCode),
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * 決済逆指値希望レート変化
     */
    fun replaceOnSettlementStopLossRateChange(rate: Double): TrChartOrderUiState {
        // Besides the line value, this updates the stop-loss text and
        // `tempSettlementStopLossRate`.
        val newRate = symbol(currencyPairCode)?.let { symbol ->
            rate.coerceIn(symbol.minRate, symbol.maxRate)
        } ?: rate
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementStopLossRateValue(newRate)
            ),
            stopLossText = newRate.formatRate(currencyPairCode),
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * トレール幅変化
     */
    fun replaceOnTrailChange(trail: Double, shouldCoerceIn: Boolean = false): TrChartOrderUiState {
        // Clamping is opt-in and off by default, so callers can store a trail outside
        // `TRAIL_MIN..TRAIL_MAX` unless they pass `true`.
        val newTrail = if (shouldCoerceIn) trail.coerceIn(TRAIL_MIN, TRAIL_MAX) else trail
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceTrailValue(newTrail)
            ),
            trailText = newTrail.getFormatTrail(),
            tempTrail = newTrail,
        )
    }

    /**
     * 注文発注タブ 新規希望レートtext変化
     */
    fun replaceOnNewRateTextChange(doubleText: String): TrChartOrderUiState {
        // Parses after dropping commas. If the text does not parse, the previous new rate is kept.
        // Nothing is clamped while typing, because that waits for focus loss, but the execution
        // condition is re-evaluated on each change. The displayed text keeps digits, dots and
        // commas, so "1,234.5" is shown as typed and stored as 1234.5.
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.newRate.value
        val newNewRateExecutionCondition = tempOrder.buySellCode?.let {
            OrderLogic.getNewLimitOrStopLoss(it, currentRate.getValue(it), newRate)
        }
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewRateValue(newRate),
                newExecutionCondition = newNewRateExecutionCondition,
            ),
            newRateText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
        )
    }

    /**
     * 注文発注タブ 決済利食い希望レートtext変化
     */
    fun replaceOnSettlementLimitTextChange(doubleText: String): TrChartOrderUiState {
        // Parses like the new-rate handler, without clamping, and keeps the previous limit rate on
        // bad input. The result is also remembered in `tempSettlementLimitRate`.
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.settlementLimitRate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementLimitRateValue(newRate),
            ),
            limitText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * 注文発注タブ 決済逆指値希望レートtext変化
     */
    fun replaceOnSettlementStopLossTextChange(doubleText: String): TrChartOrderUiState {
        // Parses like the limit handler, and writes the stop-loss line and
        // `tempSettlementStopLossRate`.
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.settlementStopLossRate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementStopLossRateValue(newRate)
            ),
            stopLossText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * 注文発注タブ トレールtext変化
     */
    fun replaceOnTrailTextChange(doubleText: String): TrChartOrderUiState {
        // Unlike the rate fields, the trail is clamped on every keystroke. Its text also drops
        // commas, keeping only digits and dots.
        val newTrail = (doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.trail.value).coerceIn(TRAIL_MIN, TRAIL_MAX)
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceTrailValue(newTrail)
            ),
            trailText = doubleText.filter { char ->
                char.isDigit() || char == '.'
            },
            tempTrail = newTrail,
        )
    }

    /**
     * The OCO1 rate shares the limit text and `tempSettlementLimitRate` fields with the settlement
     * limit input.
     */
    fun replaceOnNewOco1TextChange(doubleText: String): TrChartOrderUiState {
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.newOco1Rate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewOco1RateValue(newRate)
            ),
            limitText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * The OCO2 rate shares the stop-loss text and `tempSettlementStopLossRate` fields with the
     * settlement stop-loss input.
     */
    fun replaceOnNewOco2TextChange(doubleText: String): TrChartOrderUiState {
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.newOco2Rate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewOco2RateValue(newRate)
            ),
            stopLossText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * Like the new-order OCO1 handler, but for the settlement OCO1 line. It writes into the same
     * limit text and remembered limit rate.
     */
    fun replaceOnSettlementOco1TextChange(doubleText: String): TrChartOrderUiState {
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.settlementOco1Rate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementOco1RateValue(newRate)
            ),
            limitText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * Like the new-order OCO2 handler, but for the settlement OCO2 line. It writes into the same
     * stop-loss text and remembered stop-loss rate.
     */
    fun replaceOnSettlementOco2TextChange(doubleText: String): TrChartOrderUiState {
        val newRate = doubleText.onDoubleTextChange() ?: tempOrder.orderLinesState.settlementOco2Rate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementOco2RateValue(newRate)
            ),
            stopLossText = doubleText.filter { char ->
                char.isDigit() || char == '.' || char == ','
            },
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * 注文発注タブ 数量text フォーカスロスト
     */
    fun replaceOnQuantityTextFocusLost(): TrChartOrderUiState {
        // Keeps only the digits of the text. An empty, zero, or too-large-for-Int value becomes 1.
        val newQuantityLots = quantityLotsText.filter(Char::isDigit).toIntOrNull()?.takeIf { quantity -> quantity > 0 } ?: 1
        // Caps the count by trade unit. For example, "12,345" with TRADE_UNIT_1000 parses to 12345
        // and is capped to 9999 before being reformatted. With no unit, the parsed value is kept
        // uncapped.
        val coercedQuantityLots = when (tempOrder.orderUnitKbnCode) {
            null -> {
                newQuantityLots
            }
            OrderUnitKbnCode.TRADE_UNIT_1000 -> {
                if (newQuantityLots > 9999) 9999
                else newQuantityLots
            }
            OrderUnitKbnCode.TRADE_UNIT_10000 -> {
                if (newQuantityLots > 999) 999
                else newQuantityLots
            }
        }
        return copy(
            tempOrder = tempOrder.copy(
                quantityLots = coercedQuantityLots
            ),
            quantityLotsText = coercedQuantityLots.convertCommaText(),
        )
    }

    /**
     * 注文発注タブ 新規希望レートtext変化 フォーカスロスト
     */
    fun replaceOnNewRateTextFocusLost(): TrChartOrderUiState {
        // Requires a known symbol for the current pair, and throws if `symbol` returns null.
        val symbol = symbol(currencyPairCode)!!
        // Clamps into the symbol's range. Unlike the typing handler, unparsable text falls back to
        // the symbol's minimum rate, not to the previous value.
        val newRate = (newRateText.onDoubleTextChange()?.coerceIn(symbol.minRate, symbol.maxRate) ?: symbol.minRate)
        val newNewRateExecutionCondition = tempOrder.buySellCode?.let {
            OrderLogic.getNewLimitOrStopLoss(it, currentRate.getValue(it), newRate)
        }
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceNewRateValue(newRate),
                newExecutionCondition = newNewRateExecutionCondition,
            ),
            newRateText = newRate.formatRate(currencyPairCode),
        )
    }

    /**
     * 注文発注タブ 決済利食い希望レートtext変化 フォーカスロスト
     */
    fun replaceOnSettlementLimitTextFocusLost(): TrChartOrderUiState {
        // A null limit text keeps the line's current limit rate. Text that is present but
        // unparsable becomes the symbol's minimum rate. Parsed values are clamped, and the text is
        // then reformatted from the result.
        val symbol = symbol(currencyPairCode)!!
        val newRate = limitText?.let { text ->
            text.onDoubleTextChange()?.coerceIn(symbol.minRate, symbol.maxRate) ?: symbol.minRate
        } ?: tempOrder.orderLinesState.settlementLimitRate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementLimitRateValue(newRate),
            ),
            limitText = newRate.formatRate(currencyPairCode),
            tempSettlementLimitRate = newRate,
        )
    }

    /**
     * 注文発注タブ 決済逆指値希望レートtext変化 フォーカスロスト
     */
    fun replaceOnSettlementStopLossTextFocusLost(): TrChartOrderUiState {
        // Follows the same null, unparsable and clamp rules as the limit focus-lost handler,
        // applied to the stop-loss text and line.
        val symbol = symbol(currencyPairCode)!!
        val newRate = stopLossText?.let { text ->
            text.onDoubleTextChange()?.coerceIn(symbol.minRate, symbol.maxRate) ?: symbol.minRate
        } ?: tempOrder.orderLinesState.settlementStopLossRate.value
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceSettlementStopLossRateValue(newRate)
            ),
            stopLossText = newRate.formatRate(currencyPairCode),
            tempSettlementStopLossRate = newRate,
        )
    }

    /**
     * 注文発注タブ トレールtext変化 フォーカスロスト
     */
    fun replaceOnTrailTextFocusLost(): TrChartOrderUiState {
        // A null trail text selects the 50-pips preset, and unparsable text selects `TRAIL_MIN`.
        // Parsed values are clamped into the trail range.
        val newTrail = trailText?.let { text ->
            text.onDoubleTextChange()?.coerceIn(TRAIL_MIN, TRAIL_MAX) ?: TRAIL_MIN
        } ?: TrailButtonType.PIPS_50.pips
        return copy(
            tempOrder = tempOrder.copy(
                orderLinesState = tempOrder.orderLinesState.replaceTrailValue(newTrail),
            ),
            trailText = newTrail.getFormatTrail(),
            tempTrail = newTrail,
        )
    }

    /**
     * Keeps only digits and dots, so commas and signs are removed before parsing. Text with two
     * dots, such as "1.2.3", parses to null and each caller then applies its fallback.
     */
    private fun String.onDoubleTextChange(): Double? {
        return this.filter { char ->
            char.isDigit() || char == '.'
        }.toDoubleOrNull()
    }

    /**
     * 注文発注タブ 利食い注文 チェック
     */
    fun replaceLimitChecked(checked: Boolean): TrChartOrderUiState {
        // The first time a limit is checked, the remembered limit rate is filled from
        // `tempOrder.initialSettlementLimitRate`, so the rebuild has a rate to use.
        return copy(
            tempSettlementLimitRate = tempSettlementLimitRate ?: tempOrder.initialSettlementLimitRate,
            limitChecked = checked,
        ).run {
            // Inside `run`, `orderKind` and `replaceOnOrderChange` act on the new copy with the
            // updated checkbox. The kind therefore reflects the new check state. With no screen
            // state the kind is null and the copy is returned as is.
            orderKind?.let(::replaceOnOrderChange) ?: this
        }
    }

    /**
     * 注文発注タブ 逆指値注文 チェック
     */
    fun replaceStopLossChecked(checked: Boolean): TrChartOrderUiState {
        return copy(
            tempSettlementStopLossRate = tempSettlementStopLossRate ?: tempOrder.initialSettlementStopLossRate,
            stopLossChecked = checked,
        ).run {
            // Works the same way as the limit checkbox: the kind is re-derived from the copy and
            // `tempOrder` is rebuilt for it.
            orderKind?.let(::replaceOnOrderChange) ?: this
        }
    }

    /**
     * 注文発注タブ STOPボタン TRAILボタン
     */
    fun replaceSettlementStopLossExecutionConditionChange(executionCondition: ExecutionConditionCode): TrChartOrderUiState {
        // Only the active mode gets a value. TRAIL uses the remembered trail or
        // `tempOrder.initialTrail`, and STOP uses the remembered stop-loss rate or its initial
        // value. The other mode's line value is set to null.
        val trail = if (executionCondition == ExecutionConditionCode.TRAIL) tempTrail ?: tempOrder.initialTrail else null
        val rate = if (executionCondition == ExecutionConditionCode.STOP) tempSettlementStopLossRate ?: tempOrder.initialSettlementStopLossRate else null
        // TRAIL always forces GTC expiration. STOP keeps `tempOrder.settlementExpiration` and
        // falls back to the app's default expiration preference.
        val expiration = if (executionCondition == ExecutionConditionCode.TRAIL) ExpirationCode.GTC else tempOrder.settlementExpiration ?: App.preferences.defaultExpiration
        // Reads the kind stored on `tempOrder`, not the `orderKind` derived from the checkboxes.
        val kind = tempOrder.orderKind
        // The value changes and the visibility flags are applied together, so only the line of the
        // chosen mode is shown.
        val newState = tempOrder.orderLinesState
            .replaceTrailValue(trail)
            .replaceSettlementStopLossRateValue(rate)
            .replaceTrailVisible(executionCondition == ExecutionConditionCode.TRAIL)
            .replaceSettlementStopLossRateVisible(executionCondition == ExecutionConditionCode.STOP)
        // An IFD order keeps the stop condition in `settlementExecutionCondition`. Any other kind
        // stores it in `oco2ExecutionCondition`.
        val newTempOrder = if (kind == OrderKind.NEW_IFD) {
            tempOrder.copy(
                orderLinesState = newState,
                settlementExecutionCondition = executionCondition,
                settlementExpiration = expiration,
            )
        } else {
            tempOrder.copy(
                orderLinesState = newState,
                oco2ExecutionCondition = executionCondition,
                settlementExpiration = expiration,
            )
        }
        // The texts and remembered values are only overwritten with non-null results. The inactive
        // mode's last input therefore survives, and switching back restores it.
        return copy(
            tempOrder = newTempOrder,
            stopLossText = rate?.formatRate(currencyPairCode, true) ?: stopLossText,
            tempSettlementStopLossRate = rate ?: tempSettlementStopLossRate,
            trailText = trail?.getFormatTrail() ?: trailText,
            tempTrail = trail ?: tempTrail,
            settlementStopLossExecutionCondition = executionCondition,
            settlementExpiration = expiration,
        )
    }

    /**
     * 注文発注タブ注文有効期限チェンジ
     */
    fun replaceSettlementExpirationChange(expiration: ExpirationCode): TrChartOrderUiState {
        // Both the order and the UI-level copy are updated. `replaceOnOrderChange` reads the
        // UI-level `settlementExpiration` when it rebuilds the order.
        return copy(
            tempOrder = tempOrder.copy(settlementExpiration = expiration),
            settlementExpiration = expiration,
        )
    }

    /**
     * 注文発注タブ 発注時に確認画面を表示しないチェックボックス変化
     */
    fun replaceOnSkipConfirmationCheckedChange(checked: Boolean): TrChartOrderUiState {
        return copy(
            skipConfirmationChecked = checked
        )
    }

    /**
     * Delegates to `OrderLogic` using only the currency pair code. None of the entered quantity or
     * rates is passed.
     */
    fun calculateOrderableQuantity(): Long {
        return OrderLogic.calculateOrderableQuantity(currencyPairCode)
    }

    /**
     * 画面状態とチェック状態から注文種別を返す
     */
    val orderKind: OrderKind? get() {
        // With NewOrder, both checkboxes give IFO and neither gives a plain new order. Exactly one
        // checked gives IFD. NewLimitStop is always a plain new order, whatever the checkboxes
        // say.
        return when (screenState) {
            null -> null
            TrChartOrderScreenState.NewLimitStop -> OrderKind.NEW_LEAVE_ORDER
            TrChartOrderScreenState.NewOrder -> {
                when {
                    limitChecked && stopLossChecked -> OrderKind.NEW_IFO
                    !limitChecked && !stopLossChecked -> OrderKind.NEW_LEAVE_ORDER
                    else -> OrderKind.NEW_IFD
                }
            }
        }
    }

    fun replaceOnOrderChange(orderKind: OrderKind): TrChartOrderUiState {
        // Falls back to the app's default expiration preference when no settlement expiration has
        // been chosen yet.
        val expiration = settlementExpiration ?: App.preferences.defaultExpiration
        return when (orderKind) {
            // For IFD exactly one checkbox is set. A checked limit builds the limit leg. Otherwise
            // the stop-loss leg is built, as a trail or as a stop depending on
            // `settlementStopLossExecutionCondition`.
            OrderKind.NEW_IFD -> {
                when {
                    limitChecked -> {
                        // The remembered rate may be null, so the rate is read back from the
                        // rebuilt order. The text and `tempSettlementLimitRate` then match the
                        // line actually placed.
                        val newTempOrder = tempOrder.replaceNewIfdLimit(tempSettlementLimitRate, expiration)
                        copy(
                            tempOrder = newTempOrder,
                            limitText = newTempOrder.orderLinesState.settlementLimitRate.value.formatRate(currencyPairCode, true),
                            tempSettlementLimitRate = newTempOrder.orderLinesState.settlementLimitRate.value,
                            settlementExpiration = expiration,
                        )
                    }
                    settlementStopLossExecutionCondition == ExecutionConditionCode.TRAIL -> {
                        // Falls back to `tempOrder.initialTrail` when no trail has been entered
                        // yet.
                        val newTrail = tempTrail ?: tempOrder.initialTrail
                        copy(
                            tempOrder = tempOrder.replaceNewIfdTrail(newTrail, expiration),
                            trailText = newTrail.getFormatTrail(),
                            tempTrail = newTrail,
                            settlementExpiration = expiration,
                        )
                    }
                    else -> {
                        // The stop-loss rate is likewise read back from the rebuilt order, so the
                        // text matches the line actually placed.
                        val newTempOrder = tempOrder.replaceNewIfdStopLoss(tempSettlementStopLossRate, expiration)
                        copy(
                            tempOrder = newTempOrder,
                            stopLossText = newTempOrder.orderLinesState.settlementStopLossRate.value.formatRate(currencyPairCode, true),
                            tempSettlementStopLossRate = newTempOrder.orderLinesState.settlementStopLossRate.value,
                            settlementExpiration = expiration,
                        )
                    }
                }
            }
            // IFO needs both legs. The limit is always built, and the second leg is a trail or a
            // stop depending on the chosen execution condition.
            OrderKind.NEW_IFO -> {
                if (settlementStopLossExecutionCondition == ExecutionConditionCode.TRAIL) {
                    // Both remembered values may be null. The limit rate and the trail shown
                    // afterwards come from the rebuilt order's lines.
                    val newTempOrder = tempOrder.replaceNewIfoTrail(tempSettlementLimitRate, tempTrail, expiration)
                    copy(
                        tempOrder = newTempOrder,
                        limitText = newTempOrder.orderLinesState.settlementLimitRate.value.formatRate(currencyPairCode, true),
                        tempSettlementLimitRate = newTempOrder.orderLinesState.settlementLimitRate.value,
                        trailText = newTempOrder.orderLinesState.trail.value.getFormatTrail(),
                        tempTrail = newTempOrder.orderLinesState.trail.value,
                        settlementExpiration = expiration,
                    )
                } else {
                    // The limit and stop-loss texts and remembered rates are all refreshed from
                    // the rebuilt order's lines.
                    val newTempOrder = tempOrder.replaceNewIfoStopLoss(tempSettlementLimitRate, tempSettlementStopLossRate, expiration)
                    copy(
                        tempOrder = newTempOrder,
                        limitText = newTempOrder.orderLinesState.settlementLimitRate.value.formatRate(currencyPairCode, true),
                        tempSettlementLimitRate = newTempOrder.orderLinesState.settlementLimitRate.value,
                        stopLossText = newTempOrder.orderLinesState.settlementStopLossRate.value.formatRate(currencyPairCode, true),
                        tempSettlementStopLossRate = newTempOrder.orderLinesState.settlementStopLossRate.value,
                        settlementExpiration = expiration,
                    )
                }
            }
            // Only `tempOrder` is rebuilt. The texts and remembered rates stay as they were, so
            // re-checking a box brings the earlier rates back.
            OrderKind.NEW_LEAVE_ORDER -> {
                copy(
                    tempOrder = tempOrder.replaceNewLeaveOrder(),
                )
            }
            else -> this
        }
    }

    companion object {
        /**
         * STOP is both the constructor default and the value that `replaceWithReset` restores,
         * because it starts from a default instance.
         */
        val DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION = ExecutionConditionCode.STOP
    }
}
