/*
 * Shows one executed contract as a list of labelled rows. onCreate fills an APIGetExecList.Row
 * from the bundle under ArgumentKeys.ROW. onSetupRow then reads that record for each index 0 to
 * 11, pairing a localized title with a formatted value.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle

import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.assignFromBundle
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ContractDetailFragment : InquiryDetailFragment() {

    /**
     * Starts empty and is filled in onCreate; onSetupRow reads only from this record.
     */
    private val record = APIGetExecList.Row()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the empty record is kept and no tracking is sent, so rows show default
        // values.
        val arguments = arguments ?: return
        val bundle = arguments.getBundle(ArgumentKeys.ROW)
        record.assignFromBundle(bundle)
        // Sends a page view for the execution detail screen each time the fragment is created.
        SiteCatalyst.shared.track("inquiry:execution:detail", "inquiry")
    }

    override fun numberOfRows(): Int {
        if ("hk" == "hk") { return 12 }
        return 12
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        // Without a context the method returns before writing anything, leaving the row as it was.
        if(context == null) { return }
        (row as? GenericRow)?.let { cell ->
            var title   = ""
            // An index outside 0 to 11 matches no branch and leaves both strings empty.
            var value   = ""

            if ("hk" == "hk") {
                when(index) {
                    0 -> { title = "ContractNumber".localized; value = record.execNumber }
                    1 -> { title = "Channel".localized; value = record.channelName         ?: "" }
                    // The pair code is resolved to a symbol; an unknown code gives an empty value.
                    2 -> { title = "CurrencyPairName".localized;   value = symbol(record.currencyPairCode)?.name ?: ""}
                    3 -> { title = "TradeType".localized;   value = record.tradeTypeName }
                    4 -> { title = "BuySell".localized;   value = record.buySellName }
                    5 -> { title = "ContractQuantity".localized;   value = record.amountOfOrder.comma }
                    // The localized title is a template whose placeholder receives the book
                    // currency name from Def.
                    6 -> { title = "ConversionPL".localized.format(Def.BOOK_CCY_NAME);value = record.bookTradePL.comma }
                    // P/L in pips is formatted with one decimal place and needSign set.
                    7 -> { title = "PLPips".localized; value = record.pl.format(1, needSign = true)}
                    8 -> { title = "OpenRate".localized; value = record.posExecPrice }
                    // A timestamp of zero or below counts as unset, so 0 shows illegalValueString
                    // rather than a converted date.
                    9 -> { title = "OpenDate".localized; value = if(record.posExecDateTime <= 0 ) { illegalValueString } else {record.posExecDateTime.toStringYMDHM()}}
                    10 -> { title = "CloseRate".localized; value = record.settleExecPrice }
                    // A non-positive settle time follows the same rule as the open date.
                    11 -> { title = "CloseDate".localized;     value = if(record.settleExecDateTime <= 0 ) { illegalValueString } else {record.settleExecDateTime.toStringYMDHM()} }
                }
            }else{
                when(index) {
                    0 -> { title = "ContractNumber".localized; value = record.execNumber }
                    1 -> { title = "Channel".localized; value = record.channelName         ?: "" }
                    2 -> { title = "CurrencyPairName".localized;   value = symbol(record.currencyPairCode)?.name ?: ""}
                    3 -> { title = "TradeType".localized;   value = record.tradeTypeName }
                    4 -> { title = "BuySell".localized;   value = record.buySellName }
                    5 -> { title = "ContractQuantity".localized;   value = record.amountOfOrder.comma }
                    6 -> { title = "ContractRate".localized;   value = record.execRate }
                    7 -> { title = "TradePL".localized; value = symbol(record.currencyPairCode)?.let { c -> record.tradePL.format(c.bookDecimalDigits, needSign = true) } ?: "" }
                    8 -> { title = "ConversionPL".localized;value = record.bookTradePL.comma }
                    9 -> { title = "OrderDate".localized; value = record.orderDate.toStringYMDHM() }
                    10 -> { title = "PositionCreationDate".localized; value = if(record.posExecDateTime <= 0 ) { illegalValueString } else {record.posExecDateTime.toStringYMDHM()}}
                    11 -> { title = "ContractPositionRate".localized;     value = record.posExecPrice }
                }
            }

            // The title goes in the main line and the formatted value in the subtitle.
            cell.mainTitle = title
            cell.subTitle = value
        }
    }

    override fun titleText(): String {
        return "ContractDetail".localized
    }
}
