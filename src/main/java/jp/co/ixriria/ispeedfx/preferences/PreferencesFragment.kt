/*
 * Shows the settings screen as a list with one row per PreferenceItem from PreferencesDef. Each
 * item's runtime type picks the row's layout, height and setup: section header, switch row, or
 * plain title/value row. Items are loaded in onCreate and get a back-reference and their position
 * in onStart, so an item can call showDetail to open a detail activity. The position saved there
 * routes the result in onActivityResult back to the same item, and then the list is reloaded.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.def.PreferencesDef
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow

class PreferencesFragment: NGListFragment() {

    override val layoutID: Int get() = R.layout.fragment_preferences

    override val noStripeColors = true

    /**
     * Rows map one-to-one onto this list: row index i shows defs[i], and numberOfRows is its size.
     */
    private lateinit var defs: List<PreferenceItem>

    /**
     * Position of the item whose detail activity is open. showDetail sets it and onActivityResult
     * reads it to pick the item that receives the result.
     */
    private var currentRowIndex: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        defs = PreferencesDef.getItem(requireContext())
    }

    override fun onStart() {
        super.onStart()

        // Runs on each start, after onCreate has filled defs. Items need fragment and index set
        // before they call showDetail, which records index.
        for(i in 0 until defs.size) {
            defs[i].fragment = this
            defs[i].index = i
        }
    }

    override fun titleType() = TitleType.TEXT

    override fun titleText(): String? = getLocalized("Preferences")

    override fun numberOfRows(): Int = defs.size

    override fun heightForRow(index: Int): Int {
        val item = defs[index]

        // Switch rows have no case of their own here, so they take PreferenceRow.rowHeight.
        return when(item) {
            is PreferencesSection -> NGSectionHeaderRow.rowHeight

            else -> PreferenceRow.rowHeight
        }
    }

    override fun rowLayoutID(index: Int): Int {
        val item = defs[index]

        return when(item) {
            is PreferencesSection -> R.layout.row_section_header

            is SwitchPreferences -> R.layout.row_generic_switch

            else -> R.layout.row_preference
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        val item = defs[index]

        row.data = index

        when(item) {
            is PreferencesSection -> {
                // If the row view is not of the expected class, it is left unconfigured.
                if(row !is NGSectionHeaderRow) return

                row.mainTitle = item.title
            }

            is SwitchPreferences -> {
                if(row !is GenericSwitchRow) return

                row.mainTitleLabel?.text = item.title

                row.isChecked = item.isOn

                // The toggle writes straight into the item's isOn. No reload or commit happens
                // here.
                row.switchListener = object : GenericSwitchRow.SwitchListener {
                    override fun onSwitchChanged(sender: GenericSwitchRow) {
                        item.isOn = sender.isChecked
                    }
                }
            }

            else -> {
                if(row !is PreferenceRow) return

                row.mainTitle = item.title

                row.subTitle = item.value

                // A disabled item gets a fixed title color and can no longer be selected.
                if (!item.enable) {
                    row.mainTitleLabel?.setTextColor(Color.parseColor("#BBBBBB"))

                    row.canSelectRow = false
                }
            }
        }
    }

    override fun onSelectRow(index: Int) {
        // An index outside defs is ignored.
        val item = defs.getOrNull(index) ?: return

        item.onSelect(requireActivity())
    }

    override fun rightBarButtons(): List<BarButtonDefinition> = listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Close")))

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        (context as? Activity)?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Example: tapping the item at index 4 stores 4 in showDetail. When the activity returns,
        // defs[4] gets the RESULT bundle, or null if data is missing, and then every row is
        // redrawn.
        currentRowIndex?.let {
            defs.getOrNull(it)?.onFinishDetail(data?.getBundleExtra(ArgumentKeys.RESULT))
        }

        reloadData(true)
    }

    /**
     * Does nothing for a null item. Request code 0 is fixed, because results are routed by
     * currentRowIndex and not by request code.
     */
    fun showDetail(item: PreferenceItem?, intent: Intent) {
        item?.let {
            currentRowIndex = it.index

            startActivityForResult(intent, 0)
        }
    }

    fun runCommand(cmd: String) {
        Commander.runCommand(cmd, context)
    }
}
