/*
 * Shows a full-screen profit and loss breakdown for one date and currency pair. It reads every
 * value from the fragment arguments and turns missing or NaN numbers into zero. It then builds a
 * plain Dialog with no title and fills the layout's labels, values and units in a fixed order.
 * Summary values are colored by sign, and the two section headers get fixed positive and negative
 * colors. Tapping the back area dismisses the fragment, and tapping the question area opens a
 * separate disclaimer popup. A page view is tracked each time the dialog is built.
 */
package jp.co.ixriria.ispeedfx.account

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ProfitAndLossInformationDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Read once and reused as the unit text for every amount shown in the book currency; rows
        // counted in pips, currency units or items use localized unit strings instead.
        val bookCcyName = Def.BOOK_CCY_NAME

        // Get data
        val selectedDate = arguments?.get("Date") as String
        // Both "Date" and "CurrencyPair" must be set as Strings before the fragment is shown,
        // because a null from a missing bundle or key cannot be cast to a non-null String and
        // throws here.
        val currencyPair = arguments?.get("CurrencyPair") as String
        // The cast to Double? accepts a missing key, but it throws if the key holds a boxed type
        // other than Double, so callers must store these values as Double. Both null and NaN
        // become 0.0, so a value of NaN later gets the neutral color and shows as zero.
        val realPL = when (val value = arguments?.get("RealPL") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val swapPL = when (val value = arguments?.get("SwapPL") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        // Every remaining amount down to swapLoss is normalized the same way, so none of the later
        // sign checks or formatting calls ever receives null or NaN.
        val closeProfit = when (val value = arguments?.get("CloseProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val maxProfit = when (val value = arguments?.get("MaxProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val averageProfit = when (val value = arguments?.get("AverageProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val contractQuantityProfit = when (val value = arguments?.get("ContractQuantityProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        // Counts arrive as Double and are later cut to Int with toInt, which truncates toward
        // zero, so 3.9 is shown as 3.
        val contractNumberProfit = when (val value = arguments?.get("ContractNumberProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val swapProfit = when (val value = arguments?.get("SwapProfit") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val closeLoss = when (val value = arguments?.get("CloseLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val maxLoss = when (val value = arguments?.get("MaxLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val averageLoss = when (val value = arguments?.get("AverageLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val contractQuantityLoss = when (val value = arguments?.get("ContractQuantityLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val contractNumberLoss = when (val value = arguments?.get("ContractNumberLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }
        val swapLoss = when (val value = arguments?.get("SwapLoss") as Double?) {
            null -> 0.0
            else -> if (value.isNaN()) 0.0 else value
        }

        // Define the Dialog
        val dialog = Dialog(this.requireContext())
        // The window can be null, hence the safe calls. requestFeature must run before
        // setContentView below, because Android rejects window features requested after content
        // has been added.
        with (dialog.window) {
            // Remove the default system title
            this?.requestFeature(Window.FEATURE_NO_TITLE)
            // Hides the status bar while this dialog is on screen.
            this?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Set a content view
        dialog.setContentView(R.layout.pl_info_dialog)

        // Set disclosed information
        // Header Area
        dialog.findViewById<TextView>(R.id.pl_dialog_header_label)?.text =
            "PLInfoDialogHeader".getLocalized()
        // The date text is shown exactly as the caller passed it, with no parsing or reformatting.
        dialog.findViewById<TextView>(R.id.pl_dialog_select_date_text)?.text =
            selectedDate

        // Summary Area
        dialog.findViewById<TextView>(R.id.pl_dialog_currency_pair_value)?.text =
            "CurrencyPairName".getLocalized() + "：" + currencyPair
        dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_label)?.text =
            "PLInfoDialogRealPL".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_value)?.text =
            realPL.getComma()
        // Three-way sign check: for example, realPL = -1250.5 gets negativeColor, 300.0 gets
        // positiveColor, and 0.0 (including a value that was missing or NaN) gets neutralColor.
        if (realPL > 0) {
            dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_value).setTextColor(
                App.preferences.positiveColor
            )
        } else if (realPL < 0) {
            dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_value).setTextColor(
                App.preferences.negativeColor
            )
        } else {
            dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_value).setTextColor(
                App.preferences.neutralColor
            )
        }
        dialog.findViewById<TextView>(R.id.pl_dialog_real_pl_unit)?.text =
            bookCcyName
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_label)?.text =
            "PLInfoDialogSwapPL".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_value)?.text =
            swapPL.getComma()
        // Same sign-to-color rule as the real P&L row, applied to the swap P&L value.
        if (swapPL > 0) {
            dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_value).setTextColor(
                App.preferences.positiveColor
            )
        } else if (swapPL < 0) {
            dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_value).setTextColor(
                App.preferences.negativeColor
            )
        } else {
            dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_value).setTextColor(
                App.preferences.neutralColor
            )
        }
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_pl_unit)?.text =
            bookCcyName

        // Close Button Area
        // Define the back button
        dialog.findViewById<LinearLayout>(R.id.pl_dialog_back_button_area)?.setOnClickListener {
            // Calls the fragment's dismiss rather than the dialog's, so the fragment is removed
            // together with the dialog it owns.
            dismiss()
        }

        // Disclaimer Area
        // Define the disclaimer message popup
        val disclaimerTitle = "PLDialogDisclaimerTitle".getLocalized()
        val disclaimerMessage = "PLDialogDisclaimerMessage".getLocalized()
        dialog.findViewById<LinearLayout>(R.id.pl_dialog_disclaimer_question_area)?.setOnClickListener {
            // Each tap builds and shows a new AlertDialog on top of this one.
            AlertDialog.Builder(requireContext())
                .setTitle(disclaimerTitle)
                .setMessage(disclaimerMessage)
                .setPositiveButton("OK".getLocalized()) { _, _ ->
                    // Do Nothing
                }.setCancelable(false)
                .show()
        }

        // Body Area
        // Profit Area
        dialog.findViewById<TextView>(R.id.pl_dialog_profit_header_label)?.text =
            "PLInfoDialogProfit".getLocalized()
        // The header color is fixed to the positive color whatever the values below are; the loss
        // header likewise always uses the negative color.
        dialog.findViewById<TextView>(R.id.pl_dialog_profit_header_label).setTextColor(
            App.preferences.positiveColor
        )
        dialog.findViewById<TextView>(R.id.pl_dialog_close_profit_label)?.text =
            "PLInfoDialogCloseProfit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_close_profit_value)?.text =
            closeProfit.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_close_profit_unit)?.text =
            bookCcyName
        dialog.findViewById<TextView>(R.id.pl_dialog_max_profit_label)?.text =
            "PLInfoDialogMaxProfit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_max_profit_value)?.text =
            maxProfit.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_max_profit_unit)?.text =
            bookCcyName
        dialog.findViewById<TextView>(R.id.pl_dialog_average_profit_label)?.text =
            "PLInfoDialogAverageProfit".getLocalized()
        // Average rows use toString instead of getComma, so 12.5 appears as "12.5" with no digit
        // grouping, measured in pips.
        dialog.findViewById<TextView>(R.id.pl_dialog_average_profit_value)?.text =
            averageProfit.toString()
        dialog.findViewById<TextView>(R.id.pl_dialog_average_profit_unit)?.text =
            "PLInfoDialogPipsUnit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_profit_label)?.text =
            "PLInfoDialogContractQuantityProfit".getLocalized()
        // Large quantities are shown in thousands
        if (contractQuantityProfit < 1_000_000_000) {
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_profit_value)?.text =
                contractQuantityProfit.toInt().getComma()
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_profit_unit)?.text =
                "PLInfoDialogCurrencyUnit".getLocalized()
        } else {
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_profit_value)?.text =
                (contractQuantityProfit / 1_000).toInt().getComma()
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_profit_unit)?.text =
                "PLInfoDialogThousandCurrencyUnit".getLocalized()
        }
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_profit_label)?.text =
            "PLInfoDialogContractNumberProfit".getLocalized()
        // The item count is truncated to an Int before grouping, so any fractional part is
        // dropped.
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_profit_value)?.text =
           contractNumberProfit.toInt().getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_profit_unit)?.text =
            "PLInfoDialogItemUnit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_profit_label)?.text =
            "PLInfoDialogSwapProfit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_profit_value)?.text =
            swapProfit.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_profit_unit)?.text =
            bookCcyName
        // Loss Area
        dialog.findViewById<TextView>(R.id.pl_dialog_loss_header_label)?.text =
            "PLInfoDialogLoss".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_loss_header_label).setTextColor(
            App.preferences.negativeColor
        )
        // Loss values are formatted exactly as given; the code does not change their sign and does
        // not color them by sign.
        dialog.findViewById<TextView>(R.id.pl_dialog_close_loss_label)?.text =
            "PLInfoDialogCloseLoss".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_close_loss_value)?.text =
            closeLoss.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_close_loss_unit)?.text =
            bookCcyName
        dialog.findViewById<TextView>(R.id.pl_dialog_max_loss_label)?.text =
            "PLInfoDialogMaxLoss".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_max_loss_value)?.text =
            maxLoss.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_max_loss_unit)?.text =
            bookCcyName
        dialog.findViewById<TextView>(R.id.pl_dialog_average_loss_label)?.text =
            "PLInfoDialogAverageLoss".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_average_loss_value)?.text =
            averageLoss.toString()
        dialog.findViewById<TextView>(R.id.pl_dialog_average_loss_unit)?.text =
            "PLInfoDialogPipsUnit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_loss_label)?.text =
            "PLInfoDialogContractQuantityLoss".getLocalized()
        // Large quantities are shown in thousands
        if (contractQuantityLoss < 1_000_000_000) {
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_loss_value)?.text =
                contractQuantityLoss.toInt().getComma()
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_loss_unit)?.text =
                "PLInfoDialogCurrencyUnit".getLocalized()
        } else {
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_loss_value)?.text =
                (contractQuantityLoss / 1_000).toInt().getComma()
            dialog.findViewById<TextView>(R.id.pl_dialog_contract_quantity_loss_unit)?.text =
                "PLInfoDialogThousandCurrencyUnit".getLocalized()
        }
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_loss_label)?.text =
            "PLInfoDialogContractNumberLoss".getLocalized()
        // As on the profit side, the count is truncated toward zero before formatting.
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_loss_value)?.text =
            contractNumberLoss.toInt().getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_contract_number_loss_unit)?.text =
            "PLInfoDialogItemUnit".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_loss_label)?.text =
            "PLInfoDialogSwapLoss".getLocalized()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_loss_value)?.text =
            swapLoss.getComma()
        dialog.findViewById<TextView>(R.id.pl_dialog_swap_loss_unit)?.text =
            bookCcyName

        // Set the dialog cancelable
        dialog.setCancelable(true)

        // Track the page view
        SiteCatalyst.shared.track("account:floating_pl:detail", "account")
        // The DialogFragment shows and owns the returned dialog, and all the views above were
        // filled before it appears.
        return dialog
    }
}
