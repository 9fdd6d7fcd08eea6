/*
 * Base for any widget that can be placed on the my-page grid. It defines the widget's layout, its
 * title, its size in cells (1×1 by default) and its login limits. createView inflates the layout
 * and links the view back to this item and to its key in MyPage.items.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

abstract class MyPageItem {
    abstract val layoutID: Int
    abstract val title: String
    abstract val siteCatalyst: String

    open val gxSize: Int get() { return 1 }
    open val gySize: Int get() { return 1 }

    open val loginOnly: Boolean get() { return false }
    open val memberLoginOnly: Boolean get() { return false }
    /**
     * True only when neither login flag is set.
     */
    open val visitorAvailable: Boolean get() { return !memberLoginOnly && !loginOnly }

    open fun titleStringID(): Int { return 0 }
    open fun imageID(): Int { return 0 }

    fun createView(inflater: LayoutInflater, parent: ViewGroup): MyPageItemView? {
        if (layoutID == 0) {
            return null
        }
        // If the layout root is not a MyPageItemView the cast yields null and createView returns
        // null.
        val view = inflater.inflate(layoutID, parent, false) as? MyPageItemView
        view?.item = this

        // Find the key this item is registered under.
        for ((itemName, item) in MyPage.items) {
            // Identity match; if the same instance sits under several keys, the last one in
            // iteration order wins.
            if (item === this) {
                view?.itemName = itemName
            }
        }

        return view
    }

    fun getTitle(context: Context): String {
        // An ID of 0 falls back to the plain title string.
        return if (titleStringID() == 0) {
            title
        } else {
            context.getString(titleStringID())
        }
    }
}
