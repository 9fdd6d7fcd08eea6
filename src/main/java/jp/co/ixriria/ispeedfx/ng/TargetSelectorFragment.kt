/*
 * A dialog lets the user pick a currency pair, a period and a bid/ask side, and returns the chosen
 * Target in a Bundle when OK is pressed. onCreateDialog loads a Config and a starting Target from
 * the fragment arguments. setupView then wires the views, hides sections according to Config and
 * builds two grids of toggle buttons. Each tap goes through onClick or the segmented listener,
 * which write into the shared target field and call updateTarget to refresh the OK button's label
 * and enabled state. Config.isAllSetting switches the rules so that selections can be cleared and
 * any single choice is enough.
 */
package jp.co.ixriria.ispeedfx.ng

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.DialogFragment

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.dismissWithResult
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.setSize

class TargetSelectorFragment : DialogFragment(), View.OnClickListener {
    /**
     * The Parcel holds five bytes in a fixed order, and the Parcel constructor must read them back
     * in that same order. isAllSetting is the fourth byte and currencyPairVisible the fifth, which
     * differs from the declaration order, so reordering only one side would swap those flags.
     */
    class Config() : Parcelable {
        var includeTickPeriod: Boolean = true
        var bidAskVisible: Boolean = true
        var periodVisible: Boolean = true
        var currencyPairVisible: Boolean = true
        var isAllSetting: Boolean = false

        constructor(parcel: Parcel) : this() {
            includeTickPeriod = parcel.readByte() != 0.toByte()
            bidAskVisible = parcel.readByte() != 0.toByte()
            periodVisible = parcel.readByte() != 0.toByte()
            isAllSetting = parcel.readByte() != 0.toByte()
            currencyPairVisible = parcel.readByte() != 0.toByte()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte(if (includeTickPeriod) 1 else 0)
            parcel.writeByte(if (bidAskVisible) 1 else 0)
            parcel.writeByte(if (periodVisible) 1 else 0)
            parcel.writeByte(if (isAllSetting) 1 else 0)
            parcel.writeByte(if (currencyPairVisible) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds the current selection, where each null field means nothing is chosen for that part.
     */
    class Target (
            var currencyPairCode : Int? = null,
            var bidAsk : BidAsk? = null,
            var period : Period? = null
    ) : Parcelable {

        constructor(parcel: Parcel) : this() {
            // A stored 0 reads back as null, so a currencyPairCode of 0 cannot survive a round
            // trip through a Parcel.
            currencyPairCode = parcel.readInt().takeIf { it != 0 }
            // Reads period before bidAsk, matching the write order in writeToParcel.
            period = Period.init(parcel.readInt())
            bidAsk = BidAsk.init(parcel.readInt())
        }

        // unset values are written as 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(currencyPairCode ?: 0)
            parcel.writeInt(period?.rawValue ?: 0)
            parcel.writeInt(bidAsk?.rawValue ?: 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Target> {
            override fun createFromParcel(parcel: Parcel): Target {
                return Target(parcel)
            }

            override fun newArray(size: Int): Array<Target?> {
                return arrayOfNulls(size)
            }
        }
    }

    val NUMBER_OF_COLUMNS = 4
    val NUMBER_OF_VISIBLE_ROWS = 4

    var dialogWidth = 340.dpToPx()
    var scrollViewHeight = 120.dpToPx()
    var marginX = 5.dpToPx()
    var rootView: View? = null
    var cancelButton: Button? = null
    var okButton: Button? = null
    var bidAskSegmented: SegmentedControl? = null
    var periodsScrollView: ScrollView? = null
    var currencyPairsScrollView: ScrollView? = null
    var currencyPairTitleLabel: TextView? = null
    var currencyPairArea: LinearLayout? = null
    var periodTitleLabel: TextView? = null
    var currencyPairsContent: FrameLayout? = null
    var periodsContent: FrameLayout? = null
    /**
     * Splits the dialog width minus both margins into four columns, so 340 dp with 5 dp margins
     * gives a quarter of 330 dp, rounded down in pixels.
     */
    val itemWidth get() = (dialogWidth - marginX * 2) / NUMBER_OF_COLUMNS
    /**
     * 120 dp divided by 4 gives 30 dp cells, so four rows fit in the scroll view before it
     * scrolls.
     */
    val itemHeight get() = scrollViewHeight / NUMBER_OF_VISIBLE_ROWS
    /**
     * These defaults remain only if the arguments carry no TARGET or CONFIG.
     */
    var target = Target()
    var config = Config()

    /**
     * Stored in each toggle button's tag; isCurrencyPair decides whether value goes to
     * currencyPairCode or is turned into a Period.
     */
    class ButtonInfo (val isCurrencyPair : Boolean,
                      val value : Int)

    /**
     * requireArguments throws when no arguments were set. config must be assigned before
     * setupView, because setupView reads it to hide sections and to build the grids.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val activity = requireActivity()
        val bundle = requireArguments()

        val root = activity.layoutInflater.inflate(R.layout.fragment_target_selector, null)


        // パラメータの取得
        bundle.getParcelable<Config?>(ArgumentKeys.CONFIG)?.let {
            config = it
        }
        bundle.getParcelable<Target?>(ArgumentKeys.TARGET)?.let {
            target = it
        }

        setupView(root)

        val dialog = Dialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        // requestFeature has to be called before setContentView, otherwise Android throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Lays the root out again once shown, so the sizes set on the grid content views take
        // effect inside the window.
        dialog.setOnShowListener{
            root?.requestLayout()
        }
        dialog.setContentView(root)

        return dialog
    }

    /**
     * Forces the window width to dialogWidth and leaves the height as it is.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // サイズの再計算

        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val layoutParams = window.attributes ?: return
        val dm = resources.displayMetrics
        layoutParams.width = dialogWidth

        dialog.window?.let {
            it.attributes = layoutParams
        }
    }

    private fun setupView(root: View?) {
        rootView = root
        cancelButton = root?.findViewById(R.id.cancel)
        okButton = root?.findViewById(R.id.ok)
        periodsScrollView = root?.findViewById(R.id.periods)
        currencyPairsScrollView = root?.findViewById(R.id.currency_pairs)

        currencyPairTitleLabel = root?.findViewById(R.id.curreny_pair_title)
        currencyPairArea = root?.findViewById(R.id.curreny_pair_area)
        periodTitleLabel = root?.findViewById(R.id.period_title)
        bidAskSegmented = root?.findViewById(R.id.bid_ask)
        currencyPairsContent = root?.findViewById(R.id.currency_pairs_content)
        periodsContent = root?.findViewById(R.id.periods_content)

        // Hidden sections are removed from the hierarchy so they take no space. The bid/ask
        // control is only made INVISIBLE, so it keeps its space.
        if (!config.periodVisible) {
            periodTitleLabel?.let { it.removeFromParent() }
            periodsScrollView?.let { it.removeFromParent() }
            rootView?.requestLayout()
        }
        if (!config.bidAskVisible) {
            bidAskSegmented?.visibility = View.INVISIBLE
        }

        if (!config.currencyPairVisible) {
            currencyPairArea?.removeFromParent()
            currencyPairTitleLabel?.removeFromParent()
            currencyPairsScrollView?.removeFromParent()
            rootView?.requestLayout()
        }

        // setup labels
        cancelButton?.text = getLocalized("Cancel")
        okButton?.text = "(TODO)"
        currencyPairTitleLabel?.text = getLocalized("Symbol")
        periodTitleLabel?.text = getLocalized("Period")

        // bid ask segmented setup
        bidAskSegmented?.setItems(
                listOf(getLocalized("Bid"), getLocalized("Ask"))
        )
        bidAskSegmented?.canAllOff = config.isAllSetting
        // A null bidAsk leaves no segment selected.
        bidAskSegmented?.selectedIndex = (
                when(target.bidAsk) {
                    BidAsk.BID -> {
                        0
                    }

                    BidAsk.ASK -> {
                        1
                    }
                    else -> {
                        null
                    }
                }
        )
        bidAskSegmented?.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // Any index other than 0 or 1, such as having no segment selected when canAllOff
                // allows it, clears bidAsk.
                target.bidAsk = when (segmented.selectedIndex) {
                    0 -> BidAsk.BID
                    1 -> BidAsk.ASK
                    else -> null
                }
                updateTarget()
            }
        }

        if (config.isAllSetting) {
            bidAskSegmented?.canAllOff = true
        }

        updateSkin()

        // The current target goes back under ArgumentKeys.TARGET, while cancel dismisses with no
        // Bundle.
        okButton?.setOnClickListener {
            val ret = Bundle()
            ret.putParcelable(ArgumentKeys.TARGET, target)
            this.dismissWithResult(ret)
        }

        cancelButton?.setOnClickListener {
            this.dismissWithResult()
        }


        // The grids are built after target is loaded, so their checked states reflect it.
        // updateTarget then runs last to set the initial OK label and enabled state.
        setupCurrencyPairs()
        setupPeriods()

        updateTarget()
    }

    private fun setupToggleButton(button : ToggleButton) {
        button.setTextColor(Skin.basic)
        button.setBackgroundResource(R.drawable.target_button_bg)
        button.setPadding(1.dpToPx(), 1.dpToPx(), 1.dpToPx(), 1.dpToPx())
    }

    /**
     * Places one button per symbol at absolute positions inside a FrameLayout, filling rows left
     * to right, four per row, in the order given by Symbols.symbolOrders. An entry whose symbol
     * lookup returns null is skipped and takes no cell.
     */
    private fun setupCurrencyPairs() {
        currencyPairsContent?.removeAllViews()

        val order = Symbols.symbolOrders
        var column = 0
        var row = 0
        val width = itemWidth
        val height = itemHeight
        order.forEach {
            val symbol = symbol(it.toInt())
            if (symbol != null) {
                val btn = ToggleButton(context)
                btn.textOn = symbol.name
                btn.textOff = symbol.name
                btn.isChecked = symbol.currencyPairCode == target.currencyPairCode
                currencyPairsContent?.addView(btn)
                setupToggleButton(btn)

                setPosition(btn, column * width, row * height)
                setSize(btn, width, height)

                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
                btn.isAllCaps = false

                btn.tag = ButtonInfo(true, symbol.currencyPairCode)
                btn.setOnClickListener(this)

                // The row advances after the button in the last column, so the fifth placed button
                // lands at column 0, row 1.
                if (NUMBER_OF_COLUMNS - 1 <= column) {
                    row++
                }
                column++
                column %= NUMBER_OF_COLUMNS
            }
        }

        currencyPairsContent?.let {
            // Sizes the content to the rows used, so that the scroll view can scroll. With 5
            // buttons, row ends at 1 and the height is two cells.
            setSize(it, width * NUMBER_OF_COLUMNS, height * (row + 1))
        }
    }

    /**
     * Uses the same grid layout as setupCurrencyPairs, and includeTickPeriod chooses which period
     * list is shown.
     */
    private fun setupPeriods() {
        periodsContent?.removeAllViews()

        val periods = if (config.includeTickPeriod) { Period.allPeriods } else { Period.allPeriodsNoTick }
        var column = 0
        var row = 0
        val width = itemWidth
        val height = itemHeight
        periods.forEach {
            val btn = ToggleButton(context)
            btn.textOn = it.labelString
            btn.textOff = it.labelString
            btn.isChecked = it == target.period
            periodsContent?.addView(btn)
            setupToggleButton(btn)

            setPosition(btn,column * width, row * height)
            setSize(btn, width, height)
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btn.isAllCaps = false

            btn.tag = ButtonInfo(false, it.rawValue)
            btn.setOnClickListener(this)

            if (NUMBER_OF_COLUMNS - 1 <= column) {
                row++;
            }
            column++;
            column %= NUMBER_OF_COLUMNS;
        }
        periodsContent?.let {
            setSize(it, width * NUMBER_OF_COLUMNS, height * (row + 1))
        }
    }

    /**
     * Makes each grid behave like a radio group. A ToggleButton has already flipped its own state
     * before the click listener runs, so currentStatus is the state after the tap.
     */
    override fun onClick(v: View?) {
        val button = v as? ToggleButton ?: return
        val info = button.tag as? ButtonInfo ?: return

        val currentStatus = button.isChecked
        // other off
        var view = button.parent as? ViewGroup
        view?.let {
            val count = it.childCount
            for (i in 0..count-1) {
                val btn = it.getChildAt(i) as? ToggleButton
                btn?.setChecked(false)
            }
        }

        // With isAllSetting, tapping a checked button leaves it unchecked and clears the
        // selection. Otherwise the tapped button always ends up checked, so a choice can be
        // changed but never removed.
        if (config.isAllSetting) {
            button.isChecked = currentStatus
        } else {
            button.isChecked = true
        }

        if (info.isCurrencyPair) {
            target.currencyPairCode = if (button.isChecked) { info.value } else { null }
            updateTarget()
        }
        else {
            // If Period.init yields null for the stored value, target and the label stay
            // unchanged.
            val period = Period.init(info.value)
            period?.let {
                target.period = if (button.isChecked) { it } else { null }
                updateTarget()
            }
        }



        return
    }

    private fun updateTarget() {
        // Joins the symbol name, the bid/ask label and the period label with spaces, skipping any
        // part that is null or belongs to a hidden section. In all-setting mode the result is the
        // localized "AllSet" followed by the name in parentheses when the name is not empty;
        // otherwise it is just the localized "Set".
        val getLabelOfTarget = fun() : String {
            var name = ""

            val bidAsk = target.bidAsk
            val period = target.period
            val currencyPair = target.currencyPairCode

            val symbol = currencyPair?.let { symbol(currencyPair) }
            if (symbol != null) {
                name += symbol.name
            }

            if (config.bidAskVisible && bidAsk != null) {
                if (name != "") { name += " " }
                name += bidAsk.labelString
            }

            if (config.periodVisible && period != null) {
                if (name != "") { name += " " }
                name += period.labelString
            }

            return if (config.isAllSetting) { "${getLocalized("AllSet")}${if (name != "") {"(${name})"} else {""} }" } else { getLocalized("Set") }
        }

        val title = getLabelOfTarget()

        okButton?.text = title

        // Normally a currency pair is required, plus a period and a bid/ask side for each of those
        // sections that is visible.
        var enabled = target.currencyPairCode != null
                && (target.period != null || !config.periodVisible)
                && (target.bidAsk != null || !config.bidAskVisible)

        if (config.isAllSetting) {
            // In all-setting mode any single selected part is enough, regardless of which sections
            // are visible.
            enabled = (target.currencyPairCode != null) || (target.period != null) || (target.bidAsk != null)
        }

        okButton?.isEnabled = enabled
    }


    private fun updateSkin() {
    }

}
