/*
 * Shows display settings for currency pairs as one flat list in which section headers, a switch
 * and two choice rows share a single index space. The build flavour "hk" shows only the first two
 * rows, the market header and the flag switch. Other flavours also show the name-display section.
 * Every change is written to App.preferences and saved straight away. The switch saves on each
 * toggle, while the two choice rows set the display mode and reload the list so the check follows
 * the chosen row.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.CurrencyPairDisplayMode
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow

class CurrencyPairDisplayFragment : NGListFragment() {

    override val layoutID = R.layout.fragment_generic_list

    override fun numberOfRows(): Int {

        // The rows are ordered so that cutting the count to 2 drops the whole name-display
        // section, rows 2 to 4.
        return if (BuildConfig.FLAVOR == "hk") {
            2
        } else {
            5
        }
    }

    override fun rowLayoutID(index: Int): Int {

        // Layouts must match the casts in onSetupRow; an index outside 0 to 4 gets layout id 0,
        // which the row counts above keep from being reached.
        return when (index) {
            0, 2 -> R.layout.row_section_header
            1 -> R.layout.row_generic_switch
            3, 4 -> R.layout.row_generic
            else -> 0
        }
    }

    override fun heightForRow(index: Int): Int {

        // The switch row and the choice rows share a 45 dp height; only the headers use the header
        // row height.
        return when (index) {
            0, 2 -> NGSectionHeaderRow.rowHeight
            1 -> 45.dpToPx()
            else -> 45.dpToPx()
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {

        val pref = App.preferences

        when (index) {
            0 -> {
                val row = row as? NGSectionHeaderRow ?: return

                row.mainTitle = getLocalized("PreferencesCurrencyPairMarket")
            }
            1 -> {
                val row = row as? GenericSwitchRow ?: return

                row.mainTitleLabel?.text = getLocalized("DisplayNationalFlag")
                row.switch?.isChecked = pref.isDisplayCountryFlags
                // The listener stores the switch's current state rather than the callback's flag,
                // falls back to false if the switch is gone, and saves on every toggle.
                row.switch?.setOnCheckedChangeListener { compoundButton, checked ->

                    pref.isDisplayCountryFlags = row.switch?.isChecked ?: false
                    pref.save()
                }
            }
            2 -> {
                val row = row as? NGSectionHeaderRow ?: return

                row.mainTitle = getLocalized("PreferencesCurrencyPairNameDisplay")
            }
            3 -> {
                val row = row as? GenericRow ?: return

                // Each label shows its mode by example, writing the same pair in Japanese or in
                // English codes.
                row.mainTitleLabel?.text = "ドル/円"
                row.isVisibleCheckBox = false
                // Rows 3 and 4 check against different values of one setting, so at most one of
                // them shows a check.
                row.accessory = if (pref.currencyPairDisplayMode == CurrencyPairDisplayMode.NORMAL) {
                    GenericRow.AccessoryType.CHECK
                } else {
                    GenericRow.AccessoryType.NONE
                }
            }
            4 -> {
                val row = row as? GenericRow ?: return

                row.mainTitleLabel?.text = "USD/JPY"
                row.isVisibleCheckBox = false
                row.accessory = if (pref.currencyPairDisplayMode == CurrencyPairDisplayMode.EN) {
                    GenericRow.AccessoryType.CHECK
                } else {
                    GenericRow.AccessoryType.NONE
                }
            }
        }
    }

    override fun onSelectRow(index: Int) {

        val pref = App.preferences

        // Only the two choice rows respond; taps on the headers or the switch row do nothing here.
        when (index) {
            3 -> {
                pref.currencyPairDisplayMode = CurrencyPairDisplayMode.NORMAL
                pref.save()
                // Reloading runs onSetupRow again, so the check moves to the chosen row.
                reloadData(true)
            }
            4 -> {
                pref.currencyPairDisplayMode = CurrencyPairDisplayMode.EN
                pref.save()
                reloadData(true)
            }
        }
    }

    override fun titleType(): TitleType {

        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String {

        return getLocalized("PreferencesCurrencyPairDisplay")
    }

    override fun enableBackNavigation(): Boolean {

        return true
    }

}
