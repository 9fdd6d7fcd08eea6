/*
 * Supplies a fixed list of strings to a ListView, one text row per item, for the dialog shown
 * after an order completes.
 */
package jp.co.ixriria.ispeedfx.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R

class OrderAfterDialogListAdapter : BaseAdapter {

    val context: Context
    val layoutInflater: LayoutInflater
    val itemList: List<CharSequence>

    constructor(context: Context, itemList: List<CharSequence>) {
        this.context = context
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        this.itemList = itemList
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): CharSequence {
        return itemList.get(position)
    }

    /**
     * Positions double as ids, so an id stays stable only while the list is unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Ignores convertView and inflates a new row on every call. Passing parent with attachToRoot
     * false gives the row layout params from the parent without attaching it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val result: View = layoutInflater.inflate(R.layout.order_after_dialog_list_item, parent, false)
        result.findViewById<TextView>(R.id.string_item)?.setText(itemList.get(position))
        return result
    }
}
