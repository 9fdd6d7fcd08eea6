/*
 * Lists executed contracts for the current inquiry filter and fills the P/L header with totals
 * over every matching execution. The filter comes from a ContractInquiryModel shared through the
 * parent fragment or the activity. onStart, filter change events and pull to refresh each rerun
 * refreshPL. The single row command packs the row into a bundle under ArgumentKeys.ROW and opens
 * the detail screen through RelayActivity.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.model.ContractInquiryModel
import jp.co.ixriria.ispeedfx.inquiry.model.FilterChangedEvent
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContractInquiryFragment: InquiryChildFragment() {

    lateinit var model: ContractInquiryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is scoped to the parent fragment when there is one, otherwise to the activity,
        // so screens in the same scope share one filter.
        model = if (parentFragment != null) {
            ViewModelProviders.of(requireParentFragment()).get(ContractInquiryModel::class.java)
        } else {
            ViewModelProviders.of(requireActivity()).get(ContractInquiryModel::class.java)
        }
    }

    override fun onStart() {
        // The filter is copied before super.onStart runs, so the base start logic already sees the
        // model's filter.
        filter = model.filter
        super.onStart()
        refreshPL()
    }

    fun refreshPL() {
        // outputCount Int.MAX_VALUE asks for the whole filtered set, so the totals cover every
        // matching execution rather than a single page.
        APIGetExecList(
                currencyPairCode  = filter?.currencyPairCode,
                buySell = filter?.buySell,
                tradeType = filter?.openClose,
                from      = filter?.from,
                to        = filter?.to,
                outputCount = Int.MAX_VALUE
        ).invoke{_, res, err ->

            if (err != null) {
                // On error the message is shown and the labels keep their previous totals.
                showErrorMessage(context, err)
                return@invoke
            }

            var tradePLSum = 0.0
            var tSwapSum = 0.0
            var amountSum = 0.0
            res?.rows?.forEach { r ->
                (r as? APIGetExecList.Row)?.let {
                    // NaN P/L and swap values are skipped so one missing value does not turn the
                    // whole sum into NaN; amounts are added unchecked.
                    if (!it.bookTradePL.isNaN()) {
                        tradePLSum += it.bookTradePL
                    }
                    if (!it.totalSwap.isNaN()) {
                        tSwapSum += it.totalSwap
                    }
                    amountSum += it.amountOfOrder
                }
            }
            tradePLLabel?.text = tradePLSum.comma
            tradePLLabel?.setPLColor(tradePLSum)
            totalSwapLabel?.text = tSwapSum.comma
            totalSwapLabel?.setPLColor(tSwapSum)
            // Total amount shown in units of 10,000
            val sum = amountSum / 10000
            // For example, 25,000 units sum to 2.5, shown with one decimal and a sign.
            totalTransactionLabel?.text = sum.format(1, needSign = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is true only between onResume and onPause.
        isContractInquiryOpen = true
    }

    override fun onPause() {
        super.onPause()
        isContractInquiryOpen = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: FilterChangedEvent) {
        // Events whose filter is not equal to this model's filter are ignored.
        if (ev.filter != model.filter) { return }
        this.filter = model.filter
        // refresh reloads the list, and refreshPL recomputes the header totals with the same
        // filter.
        refresh()
        refreshPL()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        refreshPL()
    }

    override fun getFetchMoreParam(lastRow: BaseRow): Map<String, String>? {
        // Paging continues from the last row's execution number; a last row of another type gives
        // null.
        val row = lastRow as? APIGetExecList.Row ?: return null
        return mapOf(InquiryFilter.EXEC_NUMBER to row.execNumber)
    }

    override fun commandList(index: Int): Array<String> {
        return  arrayOf("ContractDetail".localized)
    }

    override fun onSelectCommand(index: Int, commandIndex: Int) {
        val context = this.context ?: return
        // An index past the loaded rows, or a row of another type, ends the command with no
        // action.
        val row = rows.getOrNull(index) as? APIGetExecList.Row ?: return

        when(commandIndex) {
            0 -> {
                val bundle = Bundle().apply {
                    // ContractDetailFragment reads this bundle back from the same key in its
                    // onCreate.
                    putBundle(ArgumentKeys.ROW, row.toBundle())
                }
                startActivity(RelayActivity.createIntent(context, RelayTarget.CONTRACT_DETAIL, bundle))
            }
        }
    }

    override fun createRowView(): InquiryRowView { return ContractInquiryRowView(requireContext()) }
    /**
     * The header kind pairs trading P/L with cumulative swap, matching the labels refreshPL fills.
     */
    override fun usePLHeader(): PLHeaderKind { return PLHeaderKind.TRANSACTION_PL_AND_CUMULATIVE_SWAP }
    override val useCommandOnTap: Boolean get() = true
    override fun inquiryRowLayoutID(): Int = R.layout.row_inquiry_contract
}
