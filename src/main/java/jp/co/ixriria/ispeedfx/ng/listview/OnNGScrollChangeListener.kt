/*
 * Receives NGListView's new and previous horizontal and vertical scroll offsets.
 */
package jp.co.ixriria.ispeedfx.ng.listview

public interface OnNGScrollChangeListener {
    fun onScrollChanged(x: Int, y: Int, xOld: Int, yOld: Int)
}
