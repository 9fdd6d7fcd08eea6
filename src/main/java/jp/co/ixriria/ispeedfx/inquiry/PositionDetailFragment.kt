/*
 * Shows one open position as a list of label and value rows, with a toolbar button that leads to a
 * settlement order for it. onCreate fills the private row from the bundle under ArgumentKeys.ROW,
 * and onSetupRow and the button handler both read that row afterwards. numberOfRows sets how many
 * indices the list asks onSetupRow for, and each index maps to one field. Where a symbol is found
 * for the currency pair, it supplies the pair name and formats the prices.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle

import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.assignFromBundle
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * ポジション詳細画面
 */
class PositionDetailFragment : InquiryDetailFragment() {
    /**
     * Starts as an empty Row and is filled in place by assignFromBundle, so every later reader
     * sees the values passed in, or the defaults if none were.
     */
    private val row: APIGetPositionList.Row = APIGetPositionList.Row()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the method returns before filling the row or tracking the view, so the
        // screen shows the row's default values.
        val arguments = arguments ?: return
        row.assignFromBundle(arguments.getBundle(ArgumentKeys.ROW))

        SiteCatalyst.shared.track("inquiry:position:list:detail", "inquiry")
    }

    override fun titleText(): String {
        return getLocalized("PositionDetail")
    }

    override fun numberOfRows(): Int {
        // 香港向けは14行、それ以外は12行
        if ("hk" == "hk") {
            return 14
        }
        return 12
    }
    override fun onSetupRow(row: NGListRow, index: Int) {
        context ?: return
        val stdRow = if (row is GenericRow) row else return

        // symbol may be null, and then the name falls back to currencyPairName while both rates
        // show as empty strings.
        val symbol = symbol(this.row.currencyPairCode)

        // 香港のみ表示が固有の項目があるためHK向けと通常のものを分岐
        val (title, subTitle) = if ("hk" == "hk") {
            // Indices 0 to 13 here must stay in step with the 14 returned by numberOfRows; any
            // other index gets an empty title and subtitle.
            when (index) {
                0 -> getLocalized("ContractNumber") to this.row.execNumber
                1 -> getLocalized("CurrencyPairName") to (symbol?.name ?: this.row.currencyPairName)
                2 -> getLocalized("BuySell") to this.row.buySellName
                3 -> getLocalized("ContractDate") to this.row.execDate.toStringYMDHM()
                4 -> getLocalized("InitialAmount") to this.row.initialAmount.getComma()
                5 -> getLocalized("PositionAmount") to this.row.positionAmount.getComma()
                6 -> getLocalized("OrderAmount") to this.row.orderAmount.getComma()
                7 -> getLocalized("ExecRate") to (symbol?.formatPrice(this.row.openRate) ?: "")
                8 -> getLocalized("InquiryCurrentRate") to (symbol?.formatPrice(this.row.rate) ?: "")
                // Pips are formatted with one decimal place, while the money amounts use getComma.
                9 -> getLocalized("FloatingPLPips") to this.row.plPips.format(1, true)
                // The localized FloatingPL text is a format pattern whose placeholder takes
                // Def.BOOK_CCY_NAME, and NetFloatingPL on index 12 is built the same way.
                10 -> String.format(getLocalized("FloatingPL"), Def.BOOK_CCY_NAME) to this.row.bookFloatingPL.getComma()
                11 -> getLocalized("RollOver") to this.row.totalSwap.getComma()
                12 -> String.format(getLocalized("NetFloatingPL"), Def.BOOK_CCY_NAME) to this.row.netPL.getComma()
                13 -> getLocalized("Margin") to this.row.margin.getComma()
                else -> "" to ""
            }
        } else {
            when (index) {
                0 -> getLocalized("ContractNumber") to this.row.execNumber
                1 -> getLocalized("CurrencyPairName") to (symbol?.name ?: this.row.currencyPairName)
                2 -> getLocalized("BuySell") to this.row.buySellName
                3 -> getLocalized("ContractDate") to this.row.execDate.toStringYMDHM()
                4 -> getLocalized("InitialAmount") to this.row.initialAmount.getComma()
                5 -> getLocalized("PositionAmount") to this.row.positionAmount.getComma()
                6 -> getLocalized("OrderAmount") to this.row.orderAmount.getComma()
                7 -> getLocalized("ExecRate") to (symbol?.formatPrice(this.row.openRate) ?: "")
                8 -> getLocalized("InquiryCurrentRate") to (symbol?.formatPrice(this.row.rate) ?: "")
                9 -> getLocalized("PL") to this.row.floatingPL.format(symbol?.bookDecimalDigits ?: 0, true)
                10 -> getLocalized("InquiryPL") to this.row.bookFloatingPL.getComma()
                11 -> getLocalized("Margin") to this.row.margin.getComma()
                else -> "" to ""
            }
        }
        // The pair is written to the GenericRow only after one branch has chosen it, so each row
        // gets exactly one title and subtitle.
        stdRow.mainTitle = title
        stdRow.subTitle = subTitle
    }

    /**
     * Only one button is defined, which is why onTapRightBarButton does not look at its index.
     */
    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(
                NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SettlementOrder"))
        )
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        val args = Bundle()
        // The bundle names the settlement order view under NEXT and carries this same position
        // under ROW, re-bundled from the row filled in onCreate, and it is then passed to finish
        // together with 0.
        args.putString(ArgumentKeys.NEXT, NGFXViews.settlementOrder)
        args.putBundle(ArgumentKeys.ROW, row.toBundle())
        this.finish(0, args)
    }
}
