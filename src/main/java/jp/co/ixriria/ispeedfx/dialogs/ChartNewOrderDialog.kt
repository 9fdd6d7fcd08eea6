/*
 * Shows a bottom-anchored order menu for one price level on a chart, with choices that depend on
 * whether that level (yValue) is above, below or equal to the current price. The caller must set
 * yValue, currentPriceValue and currencyPairCode before the dialog starts, because onStart reads
 * them through setView to build the labels and handlers. Each order choice stores a NewLeaveOrder
 * with App.setOrderData, dismisses the dialog, runs the "open" command for the new-order view with
 * the pair code, and tracks the event. The draw choice places no order and asks the chart to draw
 * a horizontal line at yValue instead.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ChartNewOrderDialog(chart: NGChartView) :
    DialogFragment() {
    /**
     * Only the draw-horizontal-line handler uses this reference, and it is called through a safe
     * call, so a null chart makes that tap do nothing beyond dismissing.
     */
    var chart: NGChartView? = chart
    var dialogLayout: LinearLayout? = null
    var closeButton: NGButton? = null
    var siteCatalystParameter: Map<String, String>? = null

    /**
     * These three fields are read once, when onStart runs setView. If they are never set, both
     * prices stay 0.0, the equality branch is taken, and the limit and stop rows are hidden.
     */
    var yValue = 0.0
    var currentPriceValue = 0.0
    var currencyPairCode    = 0
    /**
     * This is assigned at the end of onStart, after the handlers are attached. The handlers use it
     * with !!, and they can only fire after onStart has returned.
     */
    var mySelfDialog: ChartNewOrderDialog? = null

    companion object {}

    /**
     * Builds a plain Dialog instead of an AlertDialog so that the full-screen flag, the zero dim
     * and the custom layout fully control how it looks.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireContext())

        val window = dialog.window
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // A dim of 0 keeps the chart behind the dialog fully visible while the menu is open.
            window.setDimAmount(0.0f)
        }

        dialog.setContentView(R.layout.chart_new_order_dialog)
        dialog.setCancelable(true)

        return dialog
    }

    /**
     * Window attributes are changed here rather than in onCreateDialog because the dialog's window
     * is laid out by the time onStart runs. The changes pin the menu to the bottom edge at full
     * width with a transparent background.
     */
    override fun onStart() {
        super.onStart()

        val lParams = dialog?.window?.attributes
        if (null != lParams) {

            lParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

            if (Device.isPortrait(context)) {
                lParams.verticalMargin = 0.0f
            } else {
                lParams.verticalMargin = 0.0f
            }
            lParams.horizontalMargin = 0.0f
            lParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // The order matters: setView assigns closeButton and dialogLayout, and setButton and
        // setDialogHeight read them. If either call ran first, it would find null and silently do
        // nothing.
        this.setView(dialog!!)
        this.setButton()
        this.setDialogHeight()

        mySelfDialog = this
    }

    /**
     * Dismissing on pause means the menu never outlives the screen it was opened from, so it is
     * not restored showing stale prices.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    fun setView(view: Dialog) {
        dialogLayout = view.findViewById<View>(R.id.chart_new_order_dialog_top) as LinearLayout?
        closeButton = view.findViewById<View>(R.id.closeButton) as NGButton?

        val horizontalValueText = view.findViewById<View>(R.id.draw_horizontal_value) as TextView
        val sellText = view.findViewById<View>(R.id.order_sell) as TextView
        val buyText = view.findViewById<View>(R.id.order_buy) as TextView
        val newOrderText = view.findViewById<View>(R.id.new_order) as TextView
        val limitSaleOrderLayout = view.findViewById<View>(R.id.limit_sale_order) as LinearLayout
        val stopLossOrderLayout = view.findViewById<View>(R.id.stop_loss_order) as LinearLayout
        val createNewOrderLayout = view.findViewById<View>(R.id.create_new_order) as LinearLayout
        val drawHorizontalLineLayout =
            view.findViewById<View>(R.id.draw_horizontal_line) as LinearLayout

        // The price is formatted for the pair's symbol. If symbol() returns null, s is the empty
        // string, and the labels below are formatted with nothing in them.
        val s = symbol(currencyPairCode)?.let {
            it.formatPrice(yValue)
        } ?: ""

        // Above the current price: limit sell / stop buy; below: limit buy / stop sell
        if (yValue > currentPriceValue) {
            sellText.setTextColor(Color.parseColor("#FF4545"))
            buyText.setTextColor(Color.parseColor("#2FFFFF"))

            sellText.text =String.format(getLocalizedF("LimitSellOrder"), s)
            buyText.text = String.format(getLocalizedF ("StopBuyOrder") , s)
        } else if (yValue < currentPriceValue) {
            sellText.setTextColor(Color.parseColor("#2FFFFF"))
            buyText.setTextColor(Color.parseColor("#FF4545"))

            sellText.text = String.format(getLocalizedF("LimitBuyOrder"), s)
            buyText.text = String.format(getLocalizedF("StopSellOrder"), s)
        } else if (yValue == currentPriceValue) {
            limitSaleOrderLayout.visibility = View.INVISIBLE
            stopLossOrderLayout.visibility = View.INVISIBLE
        }

        newOrderText.text = getLocalized("CreateNewOrder")
        horizontalValueText.text = String.format(getLocalizedF("DrawHorizontalLine"), s)

        // Above the current price this builds a SELL LIMIT order; otherwise it builds a BUY LIMIT
        // order, matching the labels set above. In both cases rate1Value is the chart level.
        limitSaleOrderLayout.setOnClickListener {
            val order = NewLeaveOrder().apply {
                rate1Value = yValue
                if (yValue > currentPriceValue) {
                    buySellValue = BuySellCode.SELL
                    executionCondition1Value =
                        ExecutionConditionCode.LIMIT
                } else {
                    buySellValue = BuySellCode.BUY
                    executionCondition1Value = ExecutionConditionCode.LIMIT
                }
            }
            // The order data is stored before the "open" command runs, so it is in place when the
            // new-order view is opened.
            App.setOrderData(order)
            mySelfDialog!!.dismiss()
            Commander.runCommand("open " + NGFXViews.newLO + " " + currencyPairCode)
            siteCatalystParameter.let { SiteCatalyst.shared.track("chart:order:new", "chart", it) }
        }

        // This mirrors the limit handler with the sides swapped: above the current price it builds
        // a BUY STOP order, below it a SELL STOP order.
        stopLossOrderLayout.setOnClickListener {
            val order = NewLeaveOrder().apply {
                rate1Value = yValue
                if (yValue > currentPriceValue) {
                    buySellValue = BuySellCode.BUY
                    executionCondition1Value =
                        ExecutionConditionCode.STOP
                } else {
                    buySellValue = BuySellCode.SELL
                    executionCondition1Value = ExecutionConditionCode.STOP
                }
            }
            App.setOrderData(order)
            mySelfDialog!!.dismiss()
            Commander.runCommand("open " + NGFXViews.newLO + " " + currencyPairCode)
            siteCatalystParameter.let { SiteCatalyst.shared.track("chart:order:new", "chart", it) }
        }

        createNewOrderLayout.setOnClickListener {
            // Only the rate is filled in here, so the side and the execution condition keep
            // whatever defaults NewLeaveOrder has.
            val order = NewLeaveOrder().apply { rate1Value = yValue }
            App.setOrderData(order)
            mySelfDialog!!.dismiss()
            Commander.runCommand("open " + NGFXViews.newLO + " " + currencyPairCode)
            siteCatalystParameter.let { SiteCatalyst.shared.track("chart:order:new", "chart", it) }
        }

        // Nothing is stored and no view is opened; the chart only receives the price level.
        drawHorizontalLineLayout.setOnClickListener {
            mySelfDialog!!.dismiss()
            this.chart?.drawHorizontalLine(yValue)
        }
    }

    fun setButton() {
        closeButton?.setOnClickListener { this.dismiss() }
    }

    /**
     * Sets the height to 200 dp in portrait and 140 dp in landscape, converted with dpToPx. If the
     * root layout is missing, the safe calls leave the height unchanged.
     */
    fun setDialogHeight() {
        val layoutParams = dialogLayout?.layoutParams
        if (Device.isPortrait(context)) {
            layoutParams?.height = dpToPx(200)
        } else {
            layoutParams?.height = dpToPx(140)
        }
    }
}
