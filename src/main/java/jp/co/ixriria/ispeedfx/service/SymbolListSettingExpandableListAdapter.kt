/*
 * An expandable-list adapter with four setting rows as groups, each holding its current pick, and
 * one option list per group. Tapping an option asks the listener to collapse the group, then
 * replaces that group with the option's code and name and redraws the list. The config property
 * turns the groups back into the four Config entries that SymbolListSetting saves. Row views are
 * inflated anew on every call, and convertView is not reused.
 */
package jp.co.ixriria.ispeedfx.service

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.StoreKeys

/**
 * Groups are copied into a mutable list, so picks change only the adapter's copy; rowID and
 * children are kept as passed.
 */
class SymbolListSettingExpandableListAdapter(ctx: Context, rowID: List<Int>, groups: List<MiniAppSymbolGroup>, children: List<List<MiniAppSymbolChild>>) : BaseExpandableListAdapter() {

    private var context: Context = ctx
    private var rowID: List<Int> = listOf()
    private var groups: MutableList<MiniAppSymbolGroup> = mutableListOf()
    private var children: List<List<MiniAppSymbolChild>> = listOf()

    var listener: SymbolListSettingExpandableListAdapterListener? = null

    init {
        this.rowID = rowID
        this.groups = groups.toMutableList()
        this.children = children
    }

    /**
     * Maps a group position to its row identifier; an out-of-range position throws.
     */
    fun getRowId(groupPosition: Int): Int {
        return rowID[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * A check mark is shown when the option's code equals the group's current code. For example, a
     * hidden row holds -1 and so marks DisplayNone.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val view = genericView
        val value = view.findViewById<TextView>(R.id.value)!!
        val accessory = view.findViewById<ImageView>(R.id.accessory)!!
        value.text = children[groupPosition][childPosition].name
        if (groups[groupPosition].code == children[groupPosition][childPosition].code) {
            accessory.visibility = View.VISIBLE
        }

        // Collapses first, then swaps in a group that keeps the title but takes the option's code
        // and name; notifyDataSetChanged redraws the group's "- name" text.
        view.setOnClickListener {
            listener?.closeGroup(groupPosition)

            groups[groupPosition] = MiniAppSymbolGroup(children[groupPosition][childPosition].code,
                groups[groupPosition].title,
                children[groupPosition][childPosition].name)
            notifyDataSetChanged()
        }

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val view = groupGenericView

        // The fallback returns the inflated row without filling in any text.
        val group = getGroup(groupPosition) as? MiniAppSymbolGroup ?: return view
        val indicator = view.findViewById<TextView>(R.id.indicator)!!
        // The title is looked up by the androidx.media id, so the group layout must use that id.
        val title = view.findViewById<TextView>(androidx.media.R.id.title)!!
        val value = view.findViewById<TextView>(R.id.value)!!

        // Replaces the built-in indicator that the activity turns off.
        indicator.text = if (isExpanded) "▲" else "▼"
        title.text = group.title
        value.text = "- ${group.name}"

        return view
    }

    /**
     * Inflates a fresh child row on each access; the inflation has no parent, so the row is given
     * full-width, 40dp layout params directly.
     */
    val genericView: View
        get() {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.row_symbol_list_setting_child, null)
            val layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40.dpToPx())
            view.layoutParams = layoutParams
            return view
        }

    /**
     * Same as genericView, but for the group row layout.
     */
    val groupGenericView: View
        get() {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.row_symbol_list_setting_group, null)
            val layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40.dpToPx())
            view.layoutParams = layoutParams
            return view
        }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Builds the four Config entries with fixed row ids and types, taking the codes from groups 0
     * to 3 by position. Fewer than four groups throws IndexOutOfBoundsException, and the rowID
     * list is not consulted.
     */
    val config: List<SymbolListSetting.Config> get() {
        return listOf(
            SymbolListSetting.Config(
                SymbolListSetting.symbol1Row,
                StoreKeys.CURRENCY_PAIR_CODE, groups[0].code),
            SymbolListSetting.Config(
                SymbolListSetting.symbol2Row,
                StoreKeys.CURRENCY_PAIR_CODE,
                groups[1].code),
            SymbolListSetting.Config(
                SymbolListSetting.symbol3Row,
                StoreKeys.CURRENCY_PAIR_CODE,
                groups[2].code),
            SymbolListSetting.Config(
                SymbolListSetting.updateRow,
                StoreKeys.UPDATE_INTERVAL,
                groups[3].code))
    }
}
