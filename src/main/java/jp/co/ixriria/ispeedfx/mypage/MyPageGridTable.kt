/*
 * Records which cells of the MyPage grid are taken by item rectangles and finds where a block of a
 * given size can go. setItems, or restoring from a Parcel, replaces the rectangle list and
 * rebuilds a map of occupied cells. canPut then reads that map, so its answers are only as current
 * as the last rebuild. Only the rectangles are parcelled; the map is recomputed on restore.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

import jp.co.ixriria.ispeedfx.App

class MyPageGridTable() : Parcelable {

    private var items: List<Rect> = emptyList()

    /**
     * Keys come from makeTag, and only occupied cells are stored.
     */
    private val table = mutableMapOf<Int, Boolean>()

    constructor(parcel: Parcel) : this() {

        val rects = mutableListOf<Rect>()
        rects.clear()
        val parcelables = parcel.readParcelableArray(MyPageGridTable::class.java.classLoader)
        // Entries that are not Rect are dropped.
        parcelables?.forEach {
            val rect = it as? Rect
            rect?.let { found -> rects.add(found) }
        }
        items = rects.toList()
        updateTable()
    }

    private fun updateTable() {

        table.clear()
        items.forEach { item ->
            App.log("item ${item.left}-${item.right}  ${item.top}-${item.bottom}")
            // Bounds are inclusive here: Rect(0, 0, 1, 2) marks x 0..1 by y 0..2, which is six
            // cells.
            for (xx in item.left .. item.right) {
                for (yy in item.top .. item.bottom) {
                    table[makeTag(xx, yy)] = true
                }
            }
        }
        // Builds a text picture of the grid, with * for taken and _ for free cells, used only for
        // the log.
        var s = ""
        for (y in 0 until MyPage.NUMBER_OF_ROWS) {
            s += "$y "
            for (x in 0 until MyPage.NUMBER_OF_COLUMNS) {
                s += if (table[makeTag(x, y)] == true) { "*" }
                     else                              { "_" }
            }
            s += "\n"
        }
        App.log("items.size=${items.size}\n$s")
    }

    /**
     * Keys stay unique while x is below 10; for example, (1, 3) gives 31.
     */
    private fun makeTag(x: Int, y: Int) = (y * 10) + x

    private fun existsItem(xx: Int, yy: Int): Boolean {
        return (table[makeTag(xx, yy)] == true)
    }

    fun canPut(gx: Int, gy: Int, gxSize: Int, gySize: Int): Point? {

        val item = Rect(gx, gy, gx + gxSize, gy + gySize)

        // First try the requested origin, provided the block fits inside the grid.
        if (item.right <= MyPage.NUMBER_OF_COLUMNS &&
            item.bottom <= MyPage.NUMBER_OF_ROWS) {

            var overlaps = false
            // `until` checks only the block's own cells.
            for (xx in item.left until item.right) {
                for (yy in item.top until item.bottom) {
                    if (existsItem(xx, yy)) {
                        overlaps = true
                        break
                    }
                }
                if (overlaps) {
                    break
                }
            }

            if (!overlaps) {
                return Point(gx, gy)
            }
        }

        // 左から右、上から下へ
        var xFrom = gx - gxSize + 1
        xFrom = if (xFrom < 0) { 0 } else { xFrom }
        // Next try origins shifted left and up so the block still covers (gx, gy). For gx=1, gy=5
        // and a 2x2 block, this tries (0,4) and then (0,5). x=1 is skipped because the block would
        // need column 2, which the grid lacks.
        for (xx: Int in xFrom .. gx) {

            if (MyPage.NUMBER_OF_COLUMNS - 1 < (xx + gxSize - 1)) {
                // 使用できるカラム数
                break
            }

            var yFrom = gy - gySize + 1
            yFrom = if (yFrom < 0) { 0 } else { yFrom }
            for (yy in yFrom .. gy) {

                if (MyPage.NUMBER_OF_ROWS - 1 < yy + gySize - 1) {
                    // 使用できる行数
                    break
                }

                val xLimit = Math.min(xx + gxSize, MyPage.NUMBER_OF_COLUMNS)
                val yLimit = Math.min(yy + gySize, MyPage.NUMBER_OF_ROWS)

                var contain = false
                for (xxx in xx until xLimit) {
                    for (yyy in yy until yLimit) {
                        if (existsItem(xxx, yyy)) {
                            contain = true
                            break
                        }
                    }
                    if (contain) {
                        break
                    }
                }

                if (contain == false) {
                    return Point(xx, yy)
                }
            }
        }

        return null // 設置できない
    }

    /**
     * With skipUpdateTable true, canPut keeps answering from the previous items until the table is
     * rebuilt.
     */
    fun setItems(items: List<Rect>, skipUpdateTable: Boolean = false) {
        this.items = items
        if (!skipUpdateTable) {
            updateTable()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelableArray(items.toTypedArray(), flags)
    }

    /**
     * Named CREATOR so the Parcelable framework finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<MyPageGridTable> {

        override fun createFromParcel(parcel: Parcel): MyPageGridTable {
            return MyPageGridTable(parcel)
        }

        override fun newArray(size: Int): Array<MyPageGridTable?> {
            return arrayOfNulls(size)
        }
    }
}
