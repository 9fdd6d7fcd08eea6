/*
 * Handles touches on the chart body, choosing on each move between dragging the crosshair,
 * dragging an order or position line, and panning the price and time ranges. ACTION_DOWN records
 * the finger position and a snapshot of timeLimit in the shared Ref holders, ACTION_MOVE reads and
 * updates them, and ACTION_UP or ACTION_CANCEL clears the gesture flags, re-enables scrolling and
 * restores timeLimit from the snapshot. The Ref parameters carry state across the events of one
 * gesture, such as whether a line drag or a vertical pan has started and which line is being
 * dragged. Every event is consumed.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import kotlin.jvm.internal.Ref

internal class ChartViewTouchListener(private val gestureDetector: GestureDetector,
                                      private val chartView: ChartView,
                                      private val beforeMoveX: Ref.FloatRef,
                                      private val beforeMoveY: Ref.FloatRef,
                                      private val initTimeLimitMin: Ref.DoubleRef,
                                      private val initTimeLimitMax: Ref.DoubleRef,
                                      private val isCorrectionLineMoving: Ref.BooleanRef,
                                      private val basisRate: Ref.DoubleRef,
                                      private val correctionID: Ref.IntRef,
                                      private val isVerticalMove: Ref.BooleanRef)
    : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector's result is ignored, so its gestures are handled alongside the logic below.
        gestureDetector.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {

                // Starts the crosshair from its current drawn position so a new drag continues
                // from there.
                if (chartView.isCrossLineMode) {
                    chartView.crossLineX = chartView.timeCrossLinePosition
                    chartView.crossLineY = chartView.valueCrossLinePosition
                }
                beforeMoveX.element = event.x
                beforeMoveY.element = event.y


                // This snapshot bounds the pan further down and is written back into timeLimit on
                // release.
                initTimeLimitMin.element = chartView.timeLimit.min
                initTimeLimitMax.element = chartView.timeLimit.max
            }
            MotionEvent.ACTION_MOVE -> {


                // Crosshair mode takes the whole move: the crosshair follows the finger and no
                // line drag or pan happens.
                if (chartView.isCrossLineMode) {
                    //スクロールを無効化
                    chartView.scrollView.scrollDisabled = true


                    if (chartView.isTick()) {
                        // A position of 0,0 counts as no crosshair yet, so the first move snaps it
                        // under the finger. After that it moves by the finger's delta: at 300 with
                        // the last x 100 and the new x 120, it goes to 300 - (100 - 120) = 320.
                        if (chartView.crossLineX == 0f && chartView.crossLineY == 0f) {
                            chartView.crossLineX = event.x
                            chartView.crossLineY = event.y
                        } else {
                            chartView.crossLineX = chartView.crossLineX - (beforeMoveX.element - event.x)
                            chartView.crossLineY = chartView.crossLineY - (beforeMoveY.element - event.y)

                            beforeMoveX.element = event.x
                            beforeMoveY.element = event.y
                        }
                    } else {
                        //分足系
                        if (chartView.crossLineX == 0f && chartView.crossLineY == 0f) {
                            // In the bar chart the snapped x has scrollPosition subtracted. The
                            // tick branch uses the raw touch x.
                            chartView.crossLineX = event.x - chartView.scrollPosition
                            chartView.crossLineY = event.y
                        } else {
                            chartView.crossLineX = chartView.crossLineX - (beforeMoveX.element - event.x)
                            chartView.crossLineY = chartView.crossLineY - (beforeMoveY.element - event.y)

                            beforeMoveX.element = event.x
                            beforeMoveY.element = event.y
                        }
                    }
                    //Tickの時は画面Xの計算がない

                    chartView.updateTimeCrossLine(chartView.crossLineX)

                    chartView.updateValueCrossLine(chartView.crossLineY, true)

                    chartView.crossLineHelperDraw.set(true)
                    return true
                } else if (chartView.isTransactionMenuMode) {
                    //ここで建値線をタッチしたか判定する
                    if (!isCorrectionLineMoving.element) {

                        // Each list entry can overwrite basisRate, so the last position or opening
                        // order in the list wins. A summary row leaves it unchanged here.
                        chartView.selectTransactionLinkDataList.forEach {

                            if (it is APIGetPositionSummary.Row) {

                            } else if (it is APIGetPositionList.Row) {
                                basisRate.element = it.openRate
                            } else if (it is APIGetOrderHistory.Row) {
                                if (it.tradeType == OpenCloseKbnCode.OPEN) {
                                    basisRate.element = it.orderRate
                                }
                            }

                        }

                        //基準レートを取得
                        try {
                            if (chartView.isTransactionMenuMode) {
                                val trLink =
                                    chartView.transactionLineTapList[chartView.transactionMenuPage]
                                if (trLink is APIGetPositionSummary.Row) {
                                    basisRate.element = trLink.averageOpenRate
                                }
                            }
                        } catch (e: Exception) {
                            //範囲外の場合
                        }

                        // A pending new-order line is checked last, so its value takes precedence
                        // over both rates above.
                        if (chartView.transactionCorrectionLineMap.containsKey(chartView.pendingNewOrderLineId)) {
                            val pendingLineRef =
                                chartView.transactionCorrectionLineMap[chartView.pendingNewOrderLineId]
                            val pendingLineDraw = pendingLineRef!!.ref as TransactionLineDrawV4
                            basisRate.element = pendingLineDraw.value
                        }

                        //タッチを判定
                        correctionID.element =
                            chartView.isTapTransactionCorrectionLine(
                                event.x - chartView.scrollPosition,
                                event.y,
                                basisRate.element
                            )
                    }
                    //このIDを建値線として使う
                    if (correctionID.element != -1) {

                        chartView.updateTransactionCorrectionLine(
                            correctionID.element,
                            event.x - chartView.scrollPosition,
                            event.y,
                            true,
                            true,
                            true,
                            basisRate.element
                        )
                        // Setting this flag skips the hit test on later moves and prevents the pan
                        // below for the rest of the gesture.
                        isCorrectionLineMoving.element = true
                        // After each line move, these checks re-evaluate the order lines against
                        // the new position.
                        chartView.checkOrderLineEpl()
                        chartView.checkOrderLineDeadPositionOrderHistoryLine()
                        chartView.checkOrderLineDeadPositionTransactionCorrectionLine()
                        //縦スクロールも無効化
                        chartView.scrollView.scrollDisabled = true
                    }
                }

                // A vertical pan starts only when no line is being dragged, the chart is not tick,
                // and the finger has moved more than 2 px vertically since the last recorded y.
                // For example, from 100 a move to 101.5 does nothing and 103 starts it. Once
                // started, isVerticalMove keeps it going until release.
                if ((!isCorrectionLineMoving.element
                        && !chartView.isTick()
                        && (event.y > beforeMoveY.element + 2.0 || beforeMoveY.element - 2.0 > event.y)) || isVerticalMove.element
                ) {

                    //縦スクロールも無効化
                    chartView.scrollView.scrollDisabled = true

                    // The finger's vertical travel is converted to price units, so the chart moves
                    // by the same price amount as the finger.
                    val rangeY = chartView.priceGridLayer.yCoord.viewToLogical(beforeMoveY.element) - chartView.priceGridLayer.yCoord.viewToLogical(event.y)


                    // Both ends shift by the same amount, so the price span stays unchanged.
                    val y0 = chartView.priceRange.min + rangeY
                    val y1 = chartView.priceRange.max + rangeY

                    //移動先のチャート範囲を求める
                    val rateHighAndLow = chartView.rateHighAndLow

                    val currentCenterRate =
                        (rateHighAndLow.first.toDouble() + rateHighAndLow.second.toDouble()) / 2

                    chartView.getMaxDistance(
                        rateHighAndLow.first.toDouble(),
                        rateHighAndLow.second.toDouble(),
                        currentCenterRate
                    )

                    isVerticalMove.element = true
                    chartView.priceRange.max = y1
                    chartView.priceRange.min = y0
                    beforeMoveY.element = event.y


                    // The panned range is kept in holdY0 and holdY1. For the single chart and
                    // speed chart screens it is also stored app-wide.
                    chartView.holdY0 = chartView.priceRange.max
                    chartView.holdY1 = chartView.priceRange.min

                    when (chartView.callerDisplay) {
                        ChartView.NGChartViewCallerDisplay.SINGLE_CHART -> {
                            App.singleChartHoldY0 = chartView.priceRange.max
                            App.singleChartHoldY1 = chartView.priceRange.min
                        }
                        ChartView.NGChartViewCallerDisplay.AS_SPEED_CHART -> {
                            App.asSpeedHoldY0 = chartView.priceRange.max
                            App.asSpeedHoldY1 = chartView.priceRange.min
                        }
                        else -> Unit
                    }
                    // The same move also pans time, converted to time units with the time grid's
                    // coordinates.
                    val movetime =
                        chartView.timeGridLayer.xCoord.viewToLogical(beforeMoveX.element) - chartView.timeGridLayer.xCoord.viewToLogical(
                            event.x
                        )

                    val x0 = chartView.timeRange.max + movetime
                    val x1 = chartView.timeRange.min + movetime

                    //より正確にするためlimit時刻も
                    val x0limit = chartView.timeLimit.max + movetime
                    val x1limit = chartView.timeLimit.min + movetime

                    //初期位置からさらに時間を進めてはいけない
                    if (initTimeLimitMax.element <= x0 && movetime > 0) {

                    } else if (initTimeLimitMin.element >= x1 && movetime < 0) {

                    } else {

                        chartView.timeRange.max = x0
                        chartView.timeRange.min = x1

                        chartView.timeLimit.max = x0limit
                        chartView.timeLimit.min = x1limit
                    }

                    // Updated even when the pan was refused, so the refused distance is dropped
                    // rather than carried into the next move.
                    beforeMoveX.element = event.x

                    chartView.invalidateAllViews()
                    chartView.refreshValueGrid()
                    //チャートの値範囲を決めなおす
                    chartView.onChangedTimeRange()
                    //建値ラインのアイコンが文字に被らないようにX軸を更新する
                    chartView.setTransactionLineOutSideIcon()


                    // A manual pan switches off automatic price fitting and reports the freeze to
                    // the event callback.
                    if (chartView.isPriceAxisAutoAdjust) {
                        //上下調節はオフにする
                        chartView.priceAxisAutoAdjustOFF()
                        chartView.onEvent?.invoke(TrChartViewEvent.YAxisFreezeChanged(false))

                    }

                }
                return true

            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (chartView.isCrossLineMode) {
                    // On release the crosshair's value line gets one last update with the flag
                    // false.
                    chartView.updateValueCrossLine(chartView.crossLineY, false)


                }

                // The move is tracked only when a line was actually dragged during this gesture.
                if (isCorrectionLineMoving.element) {
                    SiteCatalyst.shared.track("trchart:oline:move", "trchart")
                }

                // Resetting these lets the next gesture hit-test lines again and allows scrolling.
                isCorrectionLineMoving.element = false
                isVerticalMove.element = false
                chartView.scrollView.scrollDisabled = false

                chartView.crossLineHelperDraw.set(false)
                // The snapshot from ACTION_DOWN replaces the shifted limits, so the pan changes
                // only timeRange.
                chartView.timeLimit.max = initTimeLimitMax.element
                chartView.timeLimit.min = initTimeLimitMin.element

                // The right margin is the gap between the restored limit and the panned range. For
                // example, a limit max of 1000 and a range max of 980 give 20.
                chartView.timeRightMargin =
                    (chartView.timeLimit.max - chartView.timeRange.max)

                chartView.invalidateAllViews()
                return true
            }
        }
        return true
    }
}
