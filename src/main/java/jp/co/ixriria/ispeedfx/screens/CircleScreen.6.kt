package jp.co.ixriria.ispeedfx.screens

import android.content.pm.ActivityInfo
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import java.util.Locale
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.dialogs.PeriodSelectDialog
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * Circle meter screen. setOrderQuantity must run before setClickListener, because the quantity
 * listener is attached with orderQuantityInput!!.
 */
class CircleScreen : NGFragment() {

    var currencyPairCode: Int = Symbol.USDJPY
    var period: Period = Period.TICK
    var bidAsk: BidAsk = BidAsk.BID
    private var margin: Double = 0.0
    private var orderableQuantity: Long = 0
    private var orderLock: ImageView? = null
    var orderQuantityInput: NumericInput? = null
    private var orderQuantityUnitButton: Button? = null
    var quantityValue: Int? = null
    var is1000: Boolean = false
    private var isTutorialChecked: Boolean = false
    private var isDisclaimerChecked: Boolean = false
    private var currentViewPage: Int = 0
    lateinit var orderable_quantity_value_text: TextView
    lateinit var order_quantity_display_text: TextView

    fun setOrderQuantity() {
        orderQuantityInput = requireView().findViewById(R.id.order_quantity_input)

        orderQuantityUnitButton = requireView().findViewById(R.id.order_quantity_unit_button)


        orderQuantityInput!!.rule = NumericRule.quantityRule()
        orderQuantityUnitButton = orderQuantityInput!!.x1000OrX10000Button
        // The input's own unit button is hidden, and this screen's button shows its label instead.
        // The label is copied again whenever the unit changes.
        order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
        orderQuantityInput!!.x1000OrX10000Button!!.visibility = View.GONE
        // quantityValue must already be set, or the !! throws. Only a value that is not a multiple
        // of 10,000 applies the saved is1000 unit. For example, 5,000 % 10,000 = 5,000 switches
        // the unit, while 20,000 keeps the input's default. notify = false keeps the listener from
        // firing before the value is assigned below.
        if (quantityValue!! % 10000 != 0) {
            orderQuantityInput?.setIs1000(is1000, animation = true, notify = false)
            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
        }
        orderQuantityInput!!.value = quantityValue!!.toDouble()
    }

    fun setOrderQuantityDisplay() {
        val quantity = orderQuantityInput!!.value.toInt()
        // Locale.JAPAN with "%,d" groups thousands, so 12345 shows as "12,345". The value is
        // truncated to Int first.
        order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", quantity)
    }

    fun setCurrencyPairCode() {
        // Text shrinks from 24 down to 2 in steps of 1 so long symbol names fit the button.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbol_button, 2, 24, 1, 0)

        val symbol = symbol(this.currencyPairCode)
        // For an unknown code the button keeps its old label, but the horizontal view is still
        // updated.
        if (symbol != null) {
            symbol_button.text = symbol.name
        }

        horizontalCurrencyPairView.visibility = View.VISIBLE
        horizontalCurrencyPairView.setCurrencyPairCode(this.currencyPairCode)
    }

    fun setBidAsk() {
        bid_ask_button.text = bidAsk.labelString.toString()
    }

    fun setOrderableQuantity() {
        margin = Symbols.getMargin(this.currencyPairCode)
        orderableQuantity = calculateOrderableQuantity(margin)
        // A negative result leaves the previous text on screen.
        if (this.orderableQuantity >= 0) {
            orderable_quantity_value_text.text =
                    String.format(Locale.JAPAN, "%,d", this.orderableQuantity)
        }
    }

    fun setTextSize() {
        day_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        time_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        opening_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        high_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        low_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        closing_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        order_quantity_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        order_quantity_display_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        orderable_quantity_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        orderable_quantity_value_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        // The value button exists only after setOrderQuantity has run.
        if (orderQuantityInput != null) {
            orderQuantityInput!!.valueButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        }
    }

    fun setOrderLockChange() {
        App.setOrderLocked(!App.isOrderLocked())
        if (App.isOrderLocked()) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
            buySellAllSettlementButtonColorChangeToLockColor()
        } else {
            // Unlocking requires a login. Without one, the lock is put back on and the method
            // returns before the unlocked icon and colours are applied.
            if (!App.isLogin()) {
                App.showLoginDialog()
                App.setOrderLocked(true)
                return
            }
            orderLock?.setImageResource(R.drawable.order_lock_off)
            buySellAllSettlementButtonColorChangeToUnLockColor()
        }
    }

    fun setClickListener() {
        symbol_button?.setOnClickListener { _ -> SymbolSelectDialog.newInstance(currencyPairCode).show(childFragmentManager, "SymbolSelectDialog") }
        period_button.setOnClickListener { _ -> PeriodSelectDialog.newInstance(period).show(childFragmentManager, "PeriodSelectDialog") }
        bid_ask_button.setOnClickListener { _ ->
            switchBidAsk()
            resetCurrentHighLowRate()
        }

        orderLock?.setOnClickListener { _ -> setOrderLockChange() }

        market_image.setOnClickListener {
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Fullscreen is cleared and portrait forced before the market tab is shown.
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mainActivity.selectTab(NG.TAB_TAG_MARKET)
        }

        asspeed_image.setOnClickListener {
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The command is built from the model's values, not from this fragment's fields.
            val commandString = "open ${NGFXViews.asSpeed} ${model.currencyPairCode} ${model.period} ${model.bidAsk}"
            Commander.runCommand(commandString)
        }

        order_quantity_unit_button?.setOnClickListener { _ ->
            if (orderQuantityInput?.rule!!.use1000Or10000) {
                orderQuantityInput?.apply { setIs1000(!is1000()) }
                orderQuantityInput?.apply { value = (if (is1000()) 1_000 else 10_000).toDouble() }
                orderQuantityInput?.listener?.onChangeValueByUserInput(orderQuantityInput!!)
            }
            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
            order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", orderQuantityInput!!.value.toInt())
            // quantityValue and is1000 are saved so a later setOrderQuantity restores the same
            // unit and amount.
            quantityValue = orderQuantityInput!!.value.toInt()
            is1000 = orderQuantityInput!!.is1000()
        }

        orderQuantityInput!!.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", orderQuantityInput!!.value.toInt())
                order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
                quantityValue = orderQuantityInput!!.value.toInt()
                setRate()
            }
        }

        chart_config_circle?.setOnClickListener {
            // TICK has no chart settings, so the "impossible" frame is shown instead.
            if (period == Period.TICK) {
                chart_config_circle_frame_over.visibility = View.VISIBLE
                chart_impossible_config_circle_frame.visibility = View.VISIBLE
                chart_config_circle_frame.visibility = View.GONE
            } else {
                chart_config_circle_frame_over.visibility = View.VISIBLE
                chart_config_circle_frame.visibility = View.VISIBLE
                chart_impossible_config_circle_frame.visibility = View.GONE
            }
        }
        order_setting_circle?.setOnClickListener {
            order_config_circle_frame_over.visibility = View.VISIBLE
            order_config_circle_frame.visibility = View.VISIBLE
        }
        all_payments_button?.setOnClickListener { it ->
            if (!App.isLogin()) {
                App.showLoginDialog()
            } else if (App.isOrderLocked()) {
                confirmOrderLock()
            } else {
                SiteCatalyst.shared.track("order:circle:close:all:confirm", "order")
                App.showConfirmAllSettlement(requireContext(), currencyPairCode, true) {
                    if (it) doAllSettlement()
                }
            }
        }
        slippage_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                setSlippageValue(sender.value)
            }
        }

        chart_impossible_config_circle_frame_close_text.setOnClickListener {
            chart_config_circle_frame_over.visibility = View.GONE
            chart_impossible_config_circle_frame.visibility = View.GONE
        }

        tutorial_start_button.setOnClickListener {
            tutorial_frame_over.visibility = View.VISIBLE
            resetTutorial()
            setTutorial()
        }

        profit_performance_switch.setOnCheckedChangeListener { _, _ -> }
        profit_notification_switch.setOnCheckedChangeListener { _, _ -> }
        high_low_notification_switch.setOnCheckedChangeListener { _, _ -> }

        order_config_circle_frame_close_text.setOnClickListener {
            order_config_circle_frame_over.visibility = View.GONE
            order_config_circle_frame.visibility = View.GONE
        }

        performance_screen_over.setOnClickListener {
            profitAnimationClose()
        }

        prev_indicator_button.setOnClickListener {
            // Paging back stops at page 0.
            if (currentViewPage > 0) {
                currentViewPage--
                CircleMeterTutorialFragment.buttonCall = true
                pageSelectedMessageShow(currentViewPage)
                circleMeterTutorialViewPager.setCurrentItem(currentViewPage, true)
            }
        }
        next_indicator_button.setOnClickListener {
            // Pages 0 to 7 are shown. Pressing past page 7 leaves currentViewPage at 8, marks the
            // tutorial done and moves straight to the disclaimer.
            currentViewPage++
            if (currentViewPage < 8) {
                // ＮＥＸＴボタン処理
                CircleMeterTutorialFragment.buttonCall = true
                pageSelectedMessageSet(currentViewPage)
                CircleMeterTutorialFragment.tutorialTextView.startAnimation()
                circleMeterTutorialViewPager.setCurrentItem(currentViewPage, true)
            } else {
                isTutorialChecked = true
                save()
                // チュートリアル画面閉じる
                tutorial_frame_over.visibility = View.GONE
                setDisclaimer()
            }
        }
        tutorial_skip_button.setOnClickListener {
            // Skipping counts as finishing the tutorial and also leads to the disclaimer.
            isTutorialChecked = true
            save()
            // チュートリアル画面閉じる
            tutorial_frame_over.visibility = View.GONE
            setDisclaimer()
        }
        circle_meter_disclaimer_agree.setOnClickListener {
            // 免責事項、同意
            isDisclaimerChecked = true
            save()
            // 免責事項画面閉じる
            disclaimer_frame_over.visibility = View.GONE
        }
        circle_meter_disclaimer_disagree.setOnClickListener {
            // 免責事項、同意しない AsSpeedへ戻す
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val commandString = "open ${NGFXViews.asSpeed} ${model.currencyPairCode} ${model.period} ${model.bidAsk}"
            Commander.runCommand(commandString)
        }
    }

    fun setFristTimeRun() {
        // The tutorial comes first. The disclaimer shows here only once the tutorial is done;
        // otherwise it follows when the tutorial closes.
        if (!isTutorialChecked) {
            // CircleMeterのチュートリアル表示
            setTutorial()
        } else if (!isDisclaimerChecked) {
            // CircleMeterの免責事項表示（初回のみ）
            setDisclaimer()
        }
    }

}
