/*
 * Turns drags on the chart's axis views into zooms: the view tagged "x" stretches or shrinks the
 * time range and the view tagged "y" the price range, each about its centre. ACTION_DOWN records
 * the start coordinate and the zoom-in limit, ACTION_MOVE applies the scaling, and ACTION_UP or
 * ACTION_CANCEL clears the double-tap flag and records analytics. While the shared double-tap flag
 * is set, each event first resets the axis: the time axis to the last 50 units, the price axis
 * back to auto adjust.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import kotlin.jvm.internal.Ref

internal class ChartViewAxisTouchListener(private val gestureDetector: GestureDetector,
                                          private val chartView: ChartView,
                                          private val isDoubleTapping: Ref.BooleanRef,
                                          private val beforeMoveX: Ref.FloatRef,
                                          private val beforeMoveY: Ref.FloatRef)
    : View.OnTouchListener {
    var newX0: Double = 0.0
    var newX1: Double = 0.0
    var newY0: Double = 0.0
    var newY1: Double = 0.0
    /**
     * Smallest span the price axis may be narrowed to; chosen per currency pair on ACTION_DOWN.
     */
    var zoomInLimitY: Double = 0.0
    /**
     * Smallest time span the x axis may be narrowed to; set back to 10.0 on every ACTION_DOWN.
     */
    var zoomInLimitX: Double = 10.0

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        //ダブルタップを検知
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        // In tick mode the axes do not zoom; the event is consumed with no change.
        if (chartView.isTick()) {
            return true
        }
        // The flag stays true until ACTION_UP or ACTION_CANCEL, so this reset is applied again on
        // every event of the gesture, and the event still falls through to the zoom handling
        // below.
        if (isDoubleTapping.element) {
            if (v.tag == "x") {
                chartView.timeRange.min = chartView.timeRange.max - 50.0
                // Set before onChangedTimeRange so that call sees the reset came from a double
                // tap.
                chartView.notTimeRangeChange = true
                chartView.onChangedTimeRange()
            } else if (v.tag == "y") {
                if (!chartView.isPriceAxisAutoAdjust) {
                    chartView.priceAxisAutoAdjustON()
                    chartView.onEvent?.invoke(TrChartViewEvent.YAxisFreezeChanged(true))
                }
            }
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (v.tag == "x") {
                    beforeMoveX.element = event.x
                    zoomInLimitX = 10.0
                } else if (v.tag == "y") {
                    beforeMoveY.element = event.y
                    val symbolInfo = symbol(chartView.currencyPairCode)

                    // 3桁表示の通貨ペアは縮小限界を大きくする
                    zoomInLimitY = if (symbolInfo?.decimalDigits == 3) {
                        0.01
                    } else {
                        0.0001
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (v.tag == "x") {

                    newX0 = chartView.timeRange.max
                    newX1 = chartView.timeRange.min
                    val scrollX = beforeMoveX.element - event.x
                    // Example: range 900..1000 and a 10 px drag to the left give scrollX 10 and
                    // zoomRate 10 * -100 * 0.0005 = -0.5, so the range widens to 899.5..1000.5. A
                    // drag to the right narrows it.
                    val zoomRate = scrollX * (newX1 - newX0) * 0.0005
                    val zx0 = newX0 - zoomRate
                    val zx1 = newX1 + zoomRate
                    // Narrowing stops once the new span would be at most zoomInLimitX. beforeMoveX
                    // is not updated here, so the next move measures from the last applied point.
                    if (zx0 - zx1 <= zoomInLimitX && scrollX < 0) {
                    } else {

                        chartView.timeRange.max = zx0
                        chartView.timeRange.min = zx1
                        beforeMoveX.element = event.x
                        chartView.onChangedTimeRange()
                    }
                    return true
                } else if (v.tag == "y") {

                    if (chartView.isPriceAxisAutoAdjust) {
                        chartView.priceAxisAutoAdjustOFF()
                        chartView.onEvent?.invoke(TrChartViewEvent.YAxisFreezeChanged(false))
                    }
                    newY0 = chartView.priceRange.max
                    newY1 = chartView.priceRange.min
                    // A downward drag gives a positive scrollY and widens the price range; an
                    // upward drag narrows it.
                    val scrollY = event.y - beforeMoveY.element
                    val zoomRate = scrollY * (newY1 - newY0) * 0.0005
                    val zy0 = newY0 - zoomRate
                    val zy1 = newY1 + zoomRate
                    if (zy1 - zy0 <= zoomInLimitY && scrollY < 0) {
                    } else {

                        chartView.priceRange.max = zy0
                        chartView.priceRange.min = zy1
                        // The new range is also stored in holdY0 and holdY1 so it is kept while
                        // auto adjust is off.
                        chartView.holdY0 = zy0
                        chartView.holdY1 = zy1
                        beforeMoveY.element = event.y
                        chartView.invalidateAllViews()
                        chartView.refreshValueGrid()
                        //建値ラインのアイコンが文字に被らないようにX軸を更新する
                        chartView.setTransactionLineOutSideIcon()
                    }
                }


                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Clearing the flag here ends the double-tap reset above for the next gesture.
                isDoubleTapping.element = false
                if (v.tag == "x") {
                    SiteCatalyst.shared.track("trchart:change_hscale", "trchart")
                } else if (v.tag == "y") {
                    SiteCatalyst.shared.track("trchart:change_vscale", "trchart")
                }

            }
        }
        return true
    }
}
