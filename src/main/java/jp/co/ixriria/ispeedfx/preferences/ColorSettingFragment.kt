/*
 * Lists one row per entry in NG.COLORS so the user can pick a colour pattern. Each entry is a
 * pair: its first colour tints the up label and its second tints the down label. The row whose
 * index equals the stored colour setting shows its accessory. Tapping a row stores that index,
 * saves it and closes the screen, and creating the fragment records one tracking event.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import android.view.View

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ColorSettingFragment : NGListFragment() {

    override val layoutID = R.layout.fragment_generic_list

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        SiteCatalyst.shared.track("menu:setup:color", "menu")
    }

    override fun rowLayoutID(index: Int): Int {

        return R.layout.row_preference_color
    }

    override fun titleType(): TitleType {

        return TitleType.TEXT
    }

    override fun titleText(): String {

        return getLocalized("PreferencesColor")
    }

    override fun heightForRow(index: Int): Int {

        return GenericRow.rowHeight
    }

    override fun numberOfRows(): Int {

        return NG.COLORS.size
    }

    override fun onSetupRow(row: NGListRow, index: Int) {

        val color = NG.COLORS[index]
        val row = row as? PreferenceColorRow ?: return

        // Titles are numbered from one, so index 0 is labelled with the key Pattern_1.
        row.mainTitleLabel?.text = getLocalized("Pattern_${index + 1}")
        row.upLabel?.setTextColor(color.first)
        row.downLabel?.setTextColor(color.second)
        // The stored colour is a row index, so with color set to 2 only the third row shows its
        // accessory.
        row.accessory?.visibility =
            if (pref.color == index) View.VISIBLE else View.INVISIBLE
    }

    override fun onSelectRow(index: Int) {

        super.onSelectRow(index)

        // The row index itself is stored, so the order of NG.COLORS must stay stable for saved
        // choices to keep their meaning.
        App.preferences.color = index
        App.preferences.save()

        reloadData()

        finish()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

        finish()
    }

    /**
     * Read afresh from App.preferences on each access.
     */
    private val pref: Preferences
        get() {

            return App.preferences
        }

    override fun enableBackNavigation(): Boolean {

        return true
    }

}
