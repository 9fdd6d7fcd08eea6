/*
 * Models a new streaming order as entered on the order form: it holds the inputs, validates them,
 * turns them into an APINewOrderFOK request and lays out the confirmation table. Each overridden
 * *Value property reads and writes a plain backing field, so the Order base class works on these
 * fields through its own API. Setting currencyPairCode overwrites lossExecutionCondition,
 * lossTrail and expiration, so any values assigned to them before the pair is set are lost. The
 * confirmation table always has an order-info section and a new-order section, and gains one
 * section for each enabled settlement leg (profit, then loss).
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

//新規注文（ストリーミング

class NewStreamingOrder : Order() {
    var slippage: Double? = null

    var quantity: Int? = null

    var buySell: BuySellCode? = null

    var rate: Double? = null

    /**
     * Checks elsewhere use === true, so both null and false mean the profit leg is off.
     */
    var profitEnabled: Boolean? = false

    var lossEnabled: Boolean? = false

    var profitWidth: Double? = null

    var lossWidth: Double? = null

    /**
     * Defaults to GTC, but it is only sent when at least one settlement leg makes the order SINGLE
     * or OCO.
     */
    var expiration: ExpirationCode? = ExpirationCode.GTC

    /**
     * Passed to the request whatever the enabled flags are, and shown on the confirm screen in
     * place of the pips width when non-null.
     */
    var closeLimitRate: Double? = null

    var closeStopRate: Double? = null

    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value

            // The saved form's choice wins, and STOP is the fallback when nothing was saved.
            this.lossExecutionCondition = App.savedOrderForm.lossExecutionCondition?: ExecutionConditionCode.STOP
            // Falls back to the new pair's trail from the customer parameters, and stays null when
            // neither source has a value.
            this.lossTrail = App.savedOrderForm.lossTrail?:
                    Symbols.custParameter.get(value)?.trail
            this.expiration = App.savedOrderForm.expiration ?: ExpirationCode.GTC
        }

    override var slippageValue: Double?
        get() = slippage
        set(value) {
            slippage = value
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    override var buySellValue: BuySellCode?
        get() = buySell
        set(value) {
            buySell = value
        }

    override var rate1Value: Double?
        get() = rate
        set(value) {
            rate = value
        }

    override var profitEnabledValue: Boolean?
        get() = profitEnabled
        set(value) {
            profitEnabled = value
        }

    override var lossEnabledValue: Boolean?
        get() = lossEnabled
        set(value) {
            lossEnabled = value
        }

    override var profitWidthValue: Double?
        get() = profitWidth
        set(value) {
            profitWidth = value
        }

    // execution condition of the stop-loss leg (STOP or TRAIL)
    var lossExecutionCondition: ExecutionConditionCode = ExecutionConditionCode.STOP

    override var lossWidthValue: Double?
        get() = lossWidth
        set(value) {
            lossWidth = value
        }

    // record using trail pips
    var lossTrail: Double? = null

    override var expiration1Value: ExpirationCode?
        get() = expiration
        set(value) {
            expiration = value
        }

    /**
     * Returns the localized message for the first failed check, or null when valid. A null or zero
     * quantity fails before slippage is looked at, and a NaN slippage is rejected like a missing
     * one; a negative quantity passes.
     */
    override fun validate(): String? {
        if (this.quantityValue == null || this.quantityValue == 0) {
            return "OrderInvalidQuantity".getLocalized()
        }
        if (this.slippageValue == null || this.slippageValue!!.isNaN()) {
            return "MSG_1509".getLocalized()
        }
        return null
    }

    /**
     * Returns null when any required field is missing or validation fails; otherwise it derives
     * the order type and the settlement fields from the enabled flags.
     */
    override fun createExecutionOrderAPI(): API? {
        // CurrencyPairCode
        val currencyPairCode = this.currencyPairCode ?: return null

        // BuySellCode
        val buySellCode = this.buySellValue ?: return null

// Rate
        val rate = this.rate1Value ?: return null

// Quantity
        val quantity = this.quantityValue ?: return null

// Slippage
        val slippage = this.slippageValue ?: return null

        // Catches the cases the null checks above let through: a zero quantity and a NaN slippage.
        if (validate() != null) {
            return null
        }


        // OrderType: Single/OCO
        val orderType: OrderTypeCode? =
                if (this.profitEnabledValue === true && this.lossEnabledValue === true) {
                    // Both legs give OCO, exactly one gives SINGLE, and none gives null, which is
                    // a plain order with no settlement.
                    OrderTypeCode.OCO
                } else if (this.profitEnabledValue === true || this.lossEnabledValue === true) {
                    OrderTypeCode.SINGLE
                } else null

        // ProfitWidth:
        val profitWidth = if (this.profitEnabledValue === true)
            // A stale width left in the field is not sent once the profit leg is switched off.
            this.profitWidthValue
        else
            null
        // Trail and loss width are mutually exclusive. TRAIL sends only the trail, any other
        // condition sends only the width, and a disabled loss leg sends neither.
        val lossWidth: Double?
        val trail: Double?
        if (this.lossEnabledValue === true) {
            if (this.lossExecutionCondition == ExecutionConditionCode.TRAIL) {
                trail = this.lossTrail
                lossWidth = null
            } else {
                trail = null
                lossWidth = this.lossWidthValue
            }
        } else {
            lossWidth = null
            trail = null
        }

        // Expire
        val expiration: ExpirationCode? = if (orderType != null) {
            // With no settlement leg there is nothing to expire, so the expiration is dropped.
            this.expiration1Value
        } else {
            null
        }

        val api = APINewOrderFOK(currencyPairCode, quantity, buySellCode, rate, slippage, null, null, orderType, this.closeLimitRate, this.closeStopRate, profitWidth, lossWidth, trail, expiration)
        return api
    }

    /**
     * Fixed tracking parameters for the input screen; confirmSiteCatalyst supplies the
     * confirm-screen counterpart.
     */
    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:streaming:input", "order")
    }

    override fun numberOfConfirmSections(): Int {
        // Starts at 2 for the info and new-order sections. For example, profit only gives 3, and
        // profit plus loss gives 4.
        var count = 2

        if (this.profitEnabledValue === true) {
            count += 1
        }

        if (this.lossEnabledValue === true) {
            count += 1
        }

        return count
    }

    /**
     * Section 0 holds power, pair, kind and quantity; section 1 holds side, rate and slippage. A
     * settlement section has side and price rows, plus an expiration row only when it is the last
     * section. With both legs on, section 2 has 2 rows and section 3 has 3.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return when (section) {
            0 -> 4
            1 -> 3
            2 -> {
                var count = 2

                if (section == numberOfConfirmSections() - 1) {
                    count += 1
                }

                return count
            }
            3 -> {
                var count = 2

                if (section == numberOfConfirmSections() - 1) {
                    count += 1
                }

                return count
            }

            else -> {
                0
            }
        }
    }

    /**
     * Section 0 has no title.
     */
    override fun title(section: Int): String? {
        return when (section) {
            1 -> "OrderNew".getLocalized()
            2 -> "OrderSettlementOCO1".getLocalized()
            3 -> "OrderSettlementOCO2".getLocalized()
            else -> null
        }
    }

    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when (section) {
            // The new-order section is coloured by the order's own side, and settlement sections
            // by the opposite side, since they close the position.
            1 -> ColorSet(Skin.tableViewSectionText, if (this.buySellValue == BuySellCode.BUY) Skin.buy else Skin.sell)
            2 -> ColorSet(Skin.tableViewSectionText, if (this.buySellValue == BuySellCode.BUY) Skin.sell else Skin.buy)
            3 -> ColorSet(Skin.tableViewSectionText, if (this.buySellValue == BuySellCode.BUY) Skin.sell else Skin.buy)
            else -> null
        }
    }

    /**
     * Maps (section, row) to a row setup. Section 2 is the profit leg when profit is enabled,
     * otherwise the loss leg; section 3 exists only when both are on, so it is always the loss
     * leg.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        if (indexPath.match(0, 0)) {
            this.setupOrderPowerConfirmRow(row)
        } else if (indexPath.match(0, 1)) {
            this.setupCurrencyPairConfirmRow(row)
        } else if (indexPath.match(0, 2)) {
            this.setupOrderKindConfirmRow(row)
        } else if (indexPath.match(0, 3)) {
            this.setupQuantityConfirmRow(row, this.quantityValue)
        } else if (indexPath.match(1, 0)) {
            this.setupBuySellConfirmRow(row, this.buySellValue)
            // New-order rows carry the order's own side, while settlement rows below carry the
            // reversed side.
            row.buySell = this.buySellValue
        } else if (indexPath.match(1, 1)) {
            // The entry rate is labelled as MARKET because a streaming order fills at the shown
            // price.
            this.setupRateConfirmRow(row, ExecutionConditionCode.MARKET, this.rate1Value)
            row.buySell = this.buySellValue
        } else if (indexPath.match(1, 2)) {
            row.titleLabel?.text = "Slippage".getLocalized()
            // Shown to one decimal place; a null slippage leaves the text null.
            row.valueLabel?.text = this.slippageValue?.format(1)
            row.buySell = this.buySellValue

        } else if (indexPath.match(2, 0)) {
            this.setupBuySellConfirmRow(row, this.buySellValue?.reverse())
            row.buySell = this.buySellValue?.reverse()

        } else if (indexPath.match(2, 1)) {
            if (this.profitEnabledValue === true) {
                if (this.closeLimitRate != null) {
                    this.setupRateConfirmRow(row, ExecutionConditionCode.LIMIT, this.closeLimitRate)
                } else {
                    // The pips width is used only when no explicit close limit rate is set.
                    this.setupPipsConfirmRow(row, ExecutionConditionCode.LIMIT, this.profitWidthValue)
                }

            } else {
                // An explicit stop rate wins over pips. Under the TRAIL condition, or with no loss
                // width, the row shows the trail value.
                if (this.closeStopRate != null) {
                    this.setupRateConfirmRow(row, ExecutionConditionCode.STOP, this.closeStopRate)
                } else if (this.lossExecutionCondition != ExecutionConditionCode.TRAIL && this.lossWidthValue != null) {
                    this.setupPipsConfirmRow(row, ExecutionConditionCode.STOP, this.lossWidthValue)
                } else {
                    this.setupPipsConfirmRow(row, ExecutionConditionCode.TRAIL, this.lossTrail)
                }
            }
            row.buySell = this.buySellValue?.reverse()
        } else if (indexPath.match(2, 2)) {
            // Reached only when section 2 is the last section, that is, when exactly one leg is
            // enabled.
            this.setupExpirationConfirmRow(row, this.expiration1Value, true)
        } else if (indexPath.match(3, 0)) {
            this.setupBuySellConfirmRow(row, this.buySellValue?.reverse())
            row.buySell = this.buySellValue?.reverse()
        } else if (indexPath.match(3, 1)) {
            // The same precedence as the loss branch of (2, 1): an explicit stop rate, then a STOP
            // width, then the trail.
            if (this.closeStopRate != null) {
                this.setupRateConfirmRow(row, ExecutionConditionCode.STOP, this.closeStopRate)
            } else if (this.lossExecutionCondition != ExecutionConditionCode.TRAIL && this.lossWidthValue != null) {
                this.setupPipsConfirmRow(row, ExecutionConditionCode.STOP, this.lossWidthValue)
            } else {
                this.setupPipsConfirmRow(row, ExecutionConditionCode.TRAIL, this.lossTrail)
            }

            row.buySell = this.buySellValue?.reverse()

        } else if (indexPath.match(3, 2)) {
            // The expiration of the OCO pair is shown once, under the second leg.
            this.setupExpirationConfirmRow(row, this.expiration1Value, true)
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:streaming:confirm", "order")
    }
}
