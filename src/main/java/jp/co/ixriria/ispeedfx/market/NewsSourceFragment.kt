/*
 * Lists each entry of Def.NEWS_SOURCES as a row and lets the user pick one as the stored news
 * source. onSetupRow titles each row and checks the row that matches App.preferences.newsSource.
 * onSelectRow stores the chosen code, saves the preferences and closes the screen. Row count, row
 * index and preference value all follow the same Def.NEWS_SOURCES order.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NewsSourceFragment: NGListFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        val genericRow = row as? GenericRow ?: return
        val newsSourceCode = Def.NEWS_SOURCES[index]

        // The UNKNOWN code is shown as the all-sources entry. Every other code in the list must
        // parse with fromCodeString, or the !! throws.
        genericRow.mainTitle = if (newsSourceCode == NewsSourceCode.UNKNOWN.codeString) {
            "AllNewsSources".getLocalized()
        } else {
            NewsSourceCode.fromCodeString(newsSourceCode)!!.labelString
        }

        val selectedNewsSource = App.preferences.newsSource
        // Row 0 doubles as the fallback. If the stored code is not in the list, indexOf returns -1
        // and row 0 gets the check, so a stale preference still leaves a row checked.
        var selected = if (index == 0) {
            newsSourceCode == selectedNewsSource || Def.NEWS_SOURCES.indexOf(selectedNewsSource) < 0
        } else {
            newsSourceCode == selectedNewsSource
        }

        genericRow.isVisibleCheckBox = false
        genericRow.accessory = if (selected) GenericRow.AccessoryType.CHECK
        else GenericRow.AccessoryType.NONE
    }

    override fun onSelectRow(index: Int) {
        // The save runs before finish(), so the new choice is already stored when the screen
        // closes.
        App.preferences.newsSource = Def.NEWS_SOURCES[index]
        App.preferences.save()

        finish()
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    override val noStripeColors: Boolean get() {
        return true
    }

    override fun heightForRow(index: Int): Int {
        return 44.dpToPx()
    }

    override fun numberOfRows(): Int {
        return Def.NEWS_SOURCES.size
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_generic
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String {
        return "NewsSourceSelection".getLocalized()
    }
}
