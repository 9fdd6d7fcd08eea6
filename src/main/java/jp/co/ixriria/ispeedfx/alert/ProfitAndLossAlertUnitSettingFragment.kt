/*
 * Shows and saves the settings of one floating profit-and-loss alert. Values read from the
 * arguments seed the shared state: the currency pair (0 meaning all pairs), the signed alert
 * amount, the amount-display flag and the alert number. The setup methods fill the views and
 * attach listeners that change that state. The current P&L is loaded per pair through
 * APIGetPositionSummary, or taken account-wide from App.accountMarginInfo. Register checks
 * notification permission, compares the target with the current P&L, then sends
 * APISetPLAlertSetting. onReceiveResult closes the screen only when the reply carries that
 * request's invoke ID.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISetPLAlertSetting
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ProfitAndLossAlertUnitSettingFragment : NGFragment() {

    var backButton: TextView? = null
    var plAlertTitleLabel: TextView? = null
    var registerButton: TextView? = null
    var plAlertExplanationLabel: TextView? = null
    var currencyPairArea: LinearLayout? = null
    var currencyPairLabel: TextView? = null
    var currencyPairValueLabel: TextView? = null
    /**
     * Currency pair code used as the key into Symbols.symbols; 0 selects all pairs and
     * account-wide P&L. Register turns 0 into null just before sending.
     */
    var currencyPairValue: Int? = 0
    var currentPlLabel: TextView? = null
    var currentPlValueLabel: TextView? = null
    var currentPlValueUnitLabel: TextView? = null
    /**
     * Current P&L truncated to a whole number; null means the last position-summary call failed,
     * and Register then reloads instead of sending.
     */
    var currentPlValue: Int? = 0
    var alertPlLabel: TextView? = null
    var profitButton: Button? = null
    var lossButton: Button? = null
    var alertPlInput: NumericInput? = null
    var alertPlInputValueUnitLabel: TextView? = null
    var plPushImageLabel: TextView? = null
    var plPushImageSegmented: SegmentedControl? = null
    var plPushImage: ImageView? = null

    var isProfit: Boolean = true
    /**
     * Signed alert target: negative when Loss is selected, zero or positive for Profit. The
     * numeric input only ever shows its absolute value.
     */
    var alertPlInputValue: Double = 0.0
    /**
     * Holds an AmountWriteFlagCode code; any value other than OFF (0) is treated as showing the
     * amount in the push image.
     */
    var amountWriteFlag: Int? = 0
    var alertNo: Int? = null

    /**
     * Invoke ID of the save request, kept so onReceiveResult can tell that reply from other API
     * results.
     */
    private var setPLAlertSettingInvokeID: Int = 0
    /**
     * Assigned in onViewCreated; the Register click handler reads it only when clicked, so it is
     * set by then.
     */
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    enum class AmountWriteFlagCode(val code: Int) {
        OFF(0),
        ON(1)
    }

    override val layoutID: Int get() = R.layout.fragment_profit_and_loss_unit_setting

    /**
     * Arguments are read first because the setup methods below display them, and setView must run
     * before any method that touches a view field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSelectPLDataArguments()
        setView(view)
        setBackButton()
        setTitle()
        setExplanation()
        setRegisterButton()
        setCurrencyPair()
        setBaseUnit()
        setCurrentPL()
        setAlertPL()
        setPLPushImage()
        // Registration happens here, still before the fragment reaches STARTED, which the Activity
        // Result API requires.
        createPermissionLauncher()
        SiteCatalyst.shared.track("setting:floating_pl_alert:edit", "setting")
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Each of the four keys must be present with exactly this type, otherwise the cast throws.
     * Without arguments, the fields keep their defaults and alertNo stays null.
     */
    private fun getSelectPLDataArguments() {
        if(arguments != null) {
            this.alertNo =  arguments?.get("AlertNo") as Int
            this.currencyPairValue =  arguments?.get("CurrencyPairCode") as Int
            this.alertPlInputValue =  arguments?.get("AppraisalPLBookAmountSet") as Double
            this.amountWriteFlag =  arguments?.get("AmountWriteFlag") as Int
        }
    }

    private fun setView(view: View) {
        this.backButton = view.findViewById(R.id.back_button)
        this.plAlertTitleLabel = view.findViewById(R.id.profit_and_loss_alert_setting_title)
        this.registerButton = view.findViewById(R.id.register_button)
        this.plAlertExplanationLabel = view.findViewById(R.id.profit_and_loss_alert_setting_explanation_text)
        this.currencyPairArea = view.findViewById(R.id.profit_and_loss_alert_setting_currency_pair_area)
        this.currencyPairLabel = view.findViewById(R.id.profit_and_loss_alert_setting_currency_pair_label)
        this.currencyPairValueLabel = view.findViewById(R.id.profit_and_loss_alert_setting_currency_pair_value)
        this.currentPlLabel = view.findViewById(R.id.profit_and_loss_alert_setting_current_pl_label)
        this.currentPlValueLabel = view.findViewById(R.id.profit_and_loss_alert_setting_current_pl_value)
        this.currentPlValueUnitLabel = view.findViewById(R.id.profit_and_loss_alert_setting_current_pl_value_unit)
        this.alertPlLabel = view.findViewById(R.id.profit_and_loss_alert_setting_alert_pl_label)
        this.profitButton = view.findViewById(R.id.profit_and_loss_alert_setting_profit_button)
        this.lossButton = view.findViewById(R.id.profit_and_loss_alert_setting_loss_button)
        this.alertPlInput = view.findViewById(R.id.profit_and_loss_alert_setting_alert_pl_input)
        // With the step buttons hidden, the amount can only change by typing, so
        // onChangeValueByUserInput is the path that updates alertPlInputValue.
        this.alertPlInput?.let { it.increaseButton?.let{it.visibility = View.GONE} }
        this.alertPlInput?.let { it.decreaseButton?.let{it.visibility = View.GONE} }
        this.alertPlInputValueUnitLabel = view.findViewById(R.id.profit_and_loss_alert_setting_alert_pl_input_unit)
        this.plPushImageLabel = view.findViewById(R.id.profit_and_loss_alert_setting_pl_push_image_label)
        this.plPushImageSegmented = view.findViewById(R.id.profit_and_loss_alert_setting_pl_push_image_segment)
        this.plPushImage = view.findViewById(R.id.profit_and_loss_alert_setting_pl_push_image)
    }

    private fun setBackButton() {
        this.backButton?.text = getLocalized("Back")
        this.backButton?.setOnClickListener {
            this.finish()
        }
    }

    private fun setTitle() {
        this.plAlertTitleLabel?.text = getLocalized("plAlertSettingTitle")
    }

    private fun setRegisterButton() {
        this.registerButton?.text = getLocalized("Register")
        this.registerButton?.setTextColor(Color.parseColor("#D4181F"))
        // Permission is checked first. Only then is the target compared with the current P&L, so a
        // failed load, or a target that the current P&L already equals, never reaches the API.
        this.registerButton?.setOnClickListener {

            val pushPermissionSettingManager = PushPermissionSettingManager()

            if(!pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
                // The dialog gets the launcher so the permission answer lands in the callback from
                // createPermissionLauncher.
                pushPermissionSettingManager.showSettingDialog(requireActivity(), this.notificationPermissionLauncher)
            }
            else {
                if(this.currentPlValue == null) {
                    // Retries the load rather than sending with an unknown current value; the user
                    // has to tap Register again afterwards.
                    this.setCurrentPL()
                }
                else if(this.currentPlValue == this.alertPlInputValue.toInt()) {
                    val alertDialog = AlertDialog.Builder(requireContext())
                    alertDialog.setMessage(getLocalized("plAlertSettingCurrentPLMatch"))
                        .setPositiveButton(getLocalized("OK")) { _, _ -> }
                        .setCancelable(false)
                        .show()
                }
                else {
                    // The request gets null instead of 0 for all pairs. The field keeps null after
                    // this, so setCurrencyPair and setCurrentPL see null, not 0, from then on.
                    if (this.currencyPairValue == 0) {
                        this.currencyPairValue = null
                    }
                    // The overlay stays up until onReceiveResult or onError dismisses it.
                    App.showFullProgress(context)

                    val notificationManager = NotificationManagerCompat.from(requireContext().applicationContext)
                    val channelId = requireContext().getString(R.string.default_profit_and_loss_notification_channel_id)
                    val channelName = requireContext().getString(R.string.default_profit_and_loss_notification_channel_name)

                    // Declares the high-importance, public-on-lockscreen, vibrating channel that
                    // profit-and-loss notifications use, before the alert is registered.
                    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    channel.enableVibration(true)
                    notificationManager.createNotificationChannel(channel)

                    // Sends the current P&L together with the target; currentPlValue is non-null
                    // here because the null case was handled above.
                    this.setPLAlertSettingInvokeID =
                        this.invokeAPI(
                            APISetPLAlertSetting(
                                App.loginAccount!!.customerNo,
                                this.currencyPairValue,
                                this.currentPlValue!!,
                                this.alertPlInputValue.toInt(),
                                this.amountWriteFlag!!,
                                this.alertNo
                            )
                        )
                }
            }
        }
    }

    private fun setExplanation() {
        this.plAlertExplanationLabel?.text = getLocalized("plAlertSettingExplanation")
    }

    private fun setCurrencyPair() {
        this.currencyPairLabel?.text = getLocalized("plAlertSettingCurrencyPair")
        // A null or unknown code finds no symbol, so the label falls back to the localized "All".
        val symbol = Symbols.symbols[this.currencyPairValue]
        val currencyPairName = symbol?.name ?: getLocalized("All")
        this.currencyPairValueLabel?.text = "$currencyPairName ＞"

        this.currencyPairArea?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            // A null pair is passed to the selector as 0.
            val args = ListSelectorFragment.createCurrencyPairSelectorArgs(
                null,
                this.currencyPairValue ?: 0,
                true
            )
            // The "currency_pair" tag is what onRelayResult matches to apply the chosen pair.
            startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.LIST_SELECTOR, args, "currency_pair"), 0)
        }

    }

    private fun setBaseUnit() {
        this.currentPlValueUnitLabel?.text = Def.BOOK_CCY_NAME
        this.alertPlInputValueUnitLabel?.text = Def.BOOK_CCY_NAME
    }

    /**
     * Pair 0 reads account-wide unsettled P&L synchronously; any other value, null included, asks
     * the server for that pair's positions.
     */
    private fun setCurrentPL() {
        this.currentPlLabel?.text = getLocalized("plAlertSettingCurrentPL")
        if(this.currencyPairValue != 0) {
            // The result arrives in this closure, not through onReceiveResult, so it never matches
            // setPLAlertSettingInvokeID.
            APIGetPositionSummary(this.currencyPairValue).invoke { api, result, error ->
                if (result == null || error != null) {
                    App.dismissFullProgress()
                    this.currentPlValueLabel?.text = null
                    this.currentPlValue = null
                    error?.let { showErrorMessage(it.toString()) }
                    return@invoke
                }
                result?.let { result ->
                    App.dismissFullProgress()

                    var plAmount: Double = 0.0
                    // With no open positions, the P&L is shown and stored as 0.
                    if (result.rows.size <= 0){
                        this.currentPlValueLabel?.text = getComma(plAmount)
                        this.currentPlValue = plAmount.toInt()
                        return@let
                    }
                    // Adds floatingPLBook for every row of type Row and skips other rows. For
                    // example, rows of 1200.5 and -300.2 give 900.3, which is shown
                    // comma-formatted and stored as 900.
                    for (row in result.rows) {
                        (row as? APIGetPositionSummary.Row)?.let { activePosition ->
                            plAmount += activePosition.floatingPLBook
                        }
                    }

                    this.currentPlValueLabel?.text = getComma(plAmount)
                    this.currentPlValue = plAmount.toInt()
                }
            }
        } else {
            // Without margin info, the label is cleared but currentPlValue becomes 0, so Register
            // can still proceed.
            this.currentPlValueLabel?.text = App.accountMarginInfo?.let {getComma(it.noClosedPL) }
            this.currentPlValue = App.accountMarginInfo?.noClosedPL?.toInt() ?: 0
        }
    }

    private fun setAlertPL() {
        this.alertPlLabel?.text = getLocalized("plAlertSettingAlertPL")

        this.profitButton?.text = getLocalized("plAlertSettingProfit")
        this.profitButton?.setBackgroundColor(Color.parseColor("#22e108"))
        this.profitButton?.setTextColor(Color.parseColor("#ffffff"))
        this.lossButton?.text = getLocalized("plAlertSettingLoss")
        this.lossButton?.setBackgroundColor(Color.parseColor("#a6a6a6"))
        this.lossButton?.setTextColor(Color.parseColor("#ffffff"))

        // The sign of the incoming amount picks the initial button; zero counts as profit. These
        // colors replace the neutral ones set just above.
        if(this.alertPlInputValue >= 0) {
            this.isProfit = true
            this.profitButton?.setBackgroundColor(Color.parseColor("#22e108"))
            this.profitButton?.setTextColor(Color.parseColor("#ffffff"))
            this.lossButton?.setBackgroundColor(Color.parseColor("#a6a6a6"))
            this.lossButton?.setTextColor(Color.parseColor("#3BA8D6"))
        }
        else {
            this.isProfit = false
            this.profitButton?.setBackgroundColor(Color.parseColor("#a6a6a6"))
            this.profitButton?.setTextColor(Color.parseColor("#3BA8D6"))
            this.lossButton?.setBackgroundColor(Color.parseColor("#fb0006"))
            this.lossButton?.setTextColor(Color.parseColor("#ffffff"))

       }

        this.profitButton?.setOnClickListener {
            this.isProfit = true
            this.profitButton?.setBackgroundColor(Color.parseColor("#22e108"))
            this.profitButton?.setTextColor(Color.parseColor("#ffffff"))
            this.lossButton?.setBackgroundColor(Color.parseColor("#a6a6a6"))
            this.lossButton?.setTextColor(Color.parseColor("#3BA8D6"))

            // Only the sign of the stored target changes, so -500 becomes 500. The input keeps
            // showing 500 either way.
            this.alertPlInputValue = Math.abs(this.alertPlInputValue)
        }

        this.lossButton?.setOnClickListener {
            this.isProfit = false
            this.profitButton?.setBackgroundColor(Color.parseColor("#a6a6a6"))
            this.profitButton?.setTextColor(Color.parseColor("#3BA8D6"))
            this.lossButton?.setBackgroundColor(Color.parseColor("#fb0006"))
            this.lossButton?.setTextColor(Color.parseColor("#ffffff"))

            // 500 becomes -500, and -500 stays -500.
            this.alertPlInputValue = Math.abs(this.alertPlInputValue) * -1
        }

        // Runs after the buttons are set because the input listener reads isProfit to sign typed
        // values.
        this.setAlertPLInput()
    }

    private fun setPLPushImage() {
        this.plPushImageLabel?.text = getLocalized("plAlertSettingPLPushImage")

        // Image variants exist for zh-CN and zh-TW; every other language falls back to the en
        // images.
        val language = App.preferences.language
        if(language == "zh-CN") {
            if(this.amountWriteFlag!= AmountWriteFlagCode.OFF.code) {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_cn_show)
            } else {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_cn_hide)
            }
        }
        else if(language == "zh-TW") {
            if(this.amountWriteFlag!= AmountWriteFlagCode.OFF.code) {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_tw_show)
            } else {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_tw_hide)
            }
        }
        else {
            if(this.amountWriteFlag!= AmountWriteFlagCode.OFF.code) {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_en_show)
            } else {
                this.plPushImage?.setImageResource(R.drawable.pl_push_image_hk_en_hide)
            }
        }

        // Segment index 0 is "NO" and index 1 is "YES". These match the OFF and ON codes, so the
        // selected index doubles as the amount-write flag.
        val NO_SHOW = 0

        // The initial selection mirrors amountWriteFlag, which means any non-zero flag selects
        // YES.
        this.plPushImageSegmented?.let { segmented ->
            segmented.items = listOf(getLocalized("plAlertSettingPLPushImageNO"), getLocalized("plAlertSettingPLPushImageYES"))
            if(this.amountWriteFlag != AmountWriteFlagCode.OFF.code) {
                segmented.selectedIndex = 1
            } else {
                segmented.selectedIndex = 0
            }
            segmented.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    // Each change both stores the new flag and swaps the preview image for the
                    // current language, so the preview always matches the flag that will be sent.
                    when (segmented.selectedIndex) {
                        NO_SHOW -> {
                            amountWriteFlag = AmountWriteFlagCode.OFF.code
                            val language = App.preferences.language
                            if(language == "zh-CN") {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_cn_hide)
                            }
                            else if(language == "zh-TW") {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_tw_hide)
                            }
                            else {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_en_hide)
                            }
                        }
                        AmountWriteFlagCode.ON.code -> {
                            amountWriteFlag = AmountWriteFlagCode.ON.code
                            val language = App.preferences.language
                            if(language == "zh-CN") {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_cn_show)
                            }
                            else if(language == "zh-TW") {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_tw_show)
                            }
                            else {
                                plPushImage?.setImageResource(R.drawable.pl_push_image_hk_en_show)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun createPermissionLauncher() {
        // Records the user's answer in the global store and saves it.
        this.notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if(isGranted) {
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, true)
            }
            else {
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, false)
            }
            App.saveRootStore()
        }
    }

    private fun setAlertPLInput() {
        // Shows the absolute target; the sign lives only in alertPlInputValue and in the
        // profit/loss buttons.
        this.alertPlInput?.rule = NumericRule.CREATOR.plAlertRule()
        this.alertPlInput?.value = Math.abs(alertPlInputValue)
        this.alertPlInput?.listener = object : NumericInput.Listener {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {}
            // Returns a fixed 0.0 rate to the input.
            override fun onRequestCurrentRate(sender: NumericInput): Double = 0.0

            // Typed values are re-signed from isProfit. With Loss selected, typing 2000 stores
            // -2000.
            override fun onChangeValueByUserInput(sender: NumericInput) {
                this@ProfitAndLossAlertUnitSettingFragment.alertPlInputValue = sender.value
                if(this@ProfitAndLossAlertUnitSettingFragment.isProfit) {
                    this@ProfitAndLossAlertUnitSettingFragment.alertPlInputValue =
                        Math.abs(this@ProfitAndLossAlertUnitSettingFragment.alertPlInputValue)
                }
                else {
                    this@ProfitAndLossAlertUnitSettingFragment.alertPlInputValue =
                        Math.abs(this@ProfitAndLossAlertUnitSettingFragment.alertPlInputValue) * -1
                }
            }

            override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {}

        }
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Only the save request's reply closes the screen; other results are ignored here.
        if (api.invokeID == setPLAlertSettingInvokeID) {
            App.dismissFullProgress()
            this.finish()
        }
    }

    /**
     * Dismisses the overlay and shows the error text for any failed API call, not only the save;
     * the screen stays open so the user can retry.
     */
    override fun onError(api: API, error: String) {
        App.dismissFullProgress()
        showErrorMessage(error)
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        if (tag == "currency_pair") {
            // A null code leaves the pair, label and P&L unchanged.
            val code = ListSelectorFragment.getCurrencyPairCodeFromBundle(result)
            code?.toInt()?.let {
                var currencyPairName: String
                // A positive code must exist in Symbols.symbols, or the !! throws. Zero or
                // negative selects all pairs and stores 0.
                if( it > 0 ) {
                    this@ProfitAndLossAlertUnitSettingFragment.currencyPairValue = Symbols.symbols[it]!!.currencyPairCode
                    val symbol = Symbols.symbols[it]
                    currencyPairName = symbol?.name ?: getLocalized("All")
                }
                else {
                    this@ProfitAndLossAlertUnitSettingFragment.currencyPairValue = 0
                    currencyPairName = getLocalized("All")
                }


                this.currencyPairValueLabel?.text = "$currencyPairName ＞"

                // Reloads the current P&L for the new selection, so the equality check on Register
                // uses the chosen pair.
                this.setCurrentPL()
            }
        }
    }
}
