/*
 * Shows one profit-and-loss alert setting as a list row. Assigning `record` rebuilds the row. It
 * sizes the remove mark from `isEditing`, builds a status label from the alert status, and builds
 * a content label that joins the currency pair name, the signed amount and the push-notification
 * text. `onInitRow` looks up the three child views that the `record` setter writes into. So
 * `record` has to be assigned after `onInitRow`, or the safe calls skip every view update.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLinearLayoutParam
import jp.co.ixriria.ispeedfx.fxapi.APIGetPLAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class ProfitAndLossAlertSettingRow : NGListRow {

    /**
     * Read only inside the `record` setter, so a change takes effect only when `record` is
     * assigned again.
     */
    public var isEditing: Boolean = false

    /**
     * Each assignment throws away the previously built labels and creates new TextViews, so
     * rebinding a recycled row never stacks duplicate labels.
     */
    var record = APIGetPLAlertSettingList.Row()
        set(value) {
            field = value

            // The remove mark is shown by giving it a 20dp width while editing and collapsed to
            // zero width otherwise, rather than by changing its visibility.
            removeMark?.let {
                getLinearLayoutParam(it)?.apply {
                    when (isEditing) {
                        true -> this.width = 20.dpToPx()
                        else -> this.width = 0
                    }
                }
            }

            val alertNo: Int = value.alertNo
            // An unknown currency pair code, or one that maps to a non-`Symbol` value, falls back
            // to the localized "All" label.
            val symbol = Symbols.symbols[value.currencyPairCode] as? Symbol
            val timePointName = symbol?.name ?: "All".getLocalized()
            val appraisalPLBookAmountWriteFlagCode = if (value.amountWriteFlag == ProfitAndLossAlertUnitSettingFragment.AmountWriteFlagCode.OFF.code) "plAlertSettingPLPushImageNOSetting".getLocalized() else "plAlertSettingPLPushImageYESSetting".getLocalized()
            // Only positive amounts get an explicit "+". `toInt()` drops the fraction, so 1500.7
            // is shown as "+1,500" followed by the book currency name, assuming `getComma` adds
            // thousands separators.
            val appraisalPlBookAmountSet: String = (if (value.appraisalPLBookAmountSet > 0.0) "+" else if (value.appraisalPLBookAmountSet < 0) "" else "") + "${ value.appraisalPLBookAmountSet.toInt().getComma() }${ Def.BOOK_CCY_NAME }"
            val profitAndLossName = "$timePointName $appraisalPlBookAmountSet " +  appraisalPLBookAmountWriteFlagCode

            // Both areas are cleared before the new labels are added below. Without this, each
            // rebind would append another pair of labels.
            this.statusArea?.removeAllViews()
            this.contentArea?.removeAllViews()
            val statusLabel = TextView(context)
            val contentLabel = TextView(context).apply {

            }

            // ステータスラベル
            val alertStatus = value.alertStatus
            // Stays empty for any status other than WATCHING or OCCURED, so those rows show a
            // blank status.
            var alertStatusLabelText: String = ""
            statusLabel.apply {
                if (Device.isNarrowDisplay(context))
                    this.textSize = 13.0f

                when (alertStatus) {
                    AlertStatusKbnCode.WATCHING -> {
                        alertStatusLabelText = "HayabusaAlertStatusKbn_1".getLocalized()
                        this.setTextColor("ActiveAlertColor".getSkinColor())
                    }
                    AlertStatusKbnCode.OCCURED -> {
                        alertStatusLabelText = "HayabusaAlertStatusKbn_2".getLocalized()
                        this.setTextColor("InactiveAlertColor".getSkinColor())
                    }
                    else -> {}
                }
            }
            statusLabel.text = alertStatusLabelText
            statusLabel.gravity = Gravity.CENTER

            contentLabel.apply {
                this.text = profitAndLossName
                this.setTextColor(Skin.basic)
                this.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

                this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                if (!Device.isNarrowDisplay(context)) statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
            }

            this.statusArea?.addView(statusLabel)
            this.contentArea?.addView(contentLabel)
        }

    fun set(row: APIGetPLAlertSettingList.Row) {}

    var removeMark: ImageView? = null

    // ステータス
    var statusArea: LinearLayout? = null

    // 通貨ペア名、評価損益額、プッシュ通知設定
    var contentArea: LinearLayout? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        // These ids must exist in the row layout; a missing one leaves its field null and the
        // `record` setter silently skips that part.
        this.removeMark = findViewById(R.id.remove)
        this.statusArea = findViewById(R.id.status_area)
        this.contentArea = findViewById(R.id.content_area)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
    }

}
