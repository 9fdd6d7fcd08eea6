/*
 * Shows the selectable languages as a list and puts a check on the one that matches the stored
 * preference. Tapping a row stores and persists that language code, then calls
 * Logic.changeLanguage. Only in its completion callback are the hosting activities recreated and
 * this screen popped. Each row reads its code and its label by index from the Def.LANGUAGES pairs.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class LanguageFragment: NGListFragment() {

    /**
     * Each pair is (language code, display label). The code is compared with
     * App.preferences.language and the label is shown in the row. Rows index straight into this
     * list, so every row index must be within its size.
     */
    private val VALUES: List<Pair<String, String>> = Def.LANGUAGES

    override val layoutID: Int get() = R.layout.fragment_generic_list
    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String? = "Language"
    override fun heightForRow(index: Int): Int = dpToPx(45)

    override fun numberOfRows(): Int = 3
    override fun rowLayoutID(index: Int): Int = R.layout.row_generic

    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row !is GenericRow) return

        row.mainTitle = VALUES[index].second

        row.tag = index
        // Only the row whose code equals the stored language gets a check. If no code matches, no
        // row is checked.
        row.accessory =
            if (VALUES[index].first == App.preferences.language) GenericRow.AccessoryType.CHECK
            else GenericRow.AccessoryType.NONE

        row.tag = index
    }

    override fun onSelectRow(index: Int) {
        val row = this.rowView(index)
        // A missing or disabled row view ignores the tap, and nothing is saved.
        if (row?.isEnabled != true) return

        // The new code is stored and saved first. Recreation and back navigation wait for the
        // callback passed to changeLanguage below.
        App.preferences.language = VALUES[index].first
        App.preferences.saveLanguage()

        val fragment = this
        Logic.changeLanguage(this.requireContext()) {
            fragment.activity?.recreate()

            val activity = App.context
            if (activity is Activity) activity.recreate()

            fragment.activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun enableBackNavigation(): Boolean = true
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        this.activity?.supportFragmentManager?.popBackStack()
    }

}
