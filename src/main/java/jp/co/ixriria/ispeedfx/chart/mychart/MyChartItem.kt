/*
 * Holds one row of a list on a chart management screen: a section key, a row kind, a count, a
 * number string, an optional name, two Int icon values and an enabled flag. The constructor only
 * copies its arguments into mutable properties, which callers may change later.
 */
package jp.co.ixriria.ispeedfx.chart.mychart

/**
 * MyChart管理画面のListItem
 */
class MyChartItem(itemKey: String, itemType: MyChartItemType, number: Int,
                  defaultNameNo: String, myChartItemName: String?, itemLeftImage: Int,
                  itemRightImage: Int, itemEnable: Boolean){
    /** セクションのキー */
    var itemKey = ""
    /**
     * The default is always overwritten in init.
     */
    var itemType = MyChartItemType.HOLDER
    /** セクションの項目の数 */
    var number = 0
    /** MyChartの番号 */
    var defaultNameNo = ""
    /** MyChartの名前 */
    var myChartItemName: String?
    /** 左のアイコン */
    var itemLeftImage = 0
    /** 右のアイコン */
    var itemRightImage = 0
    /** 項目が有効かどうか */
    var itemEnable = false

    /**
     * Each kind carries a fixed Int code, 0 through 3.
     */
    enum class MyChartItemType(val rawValue: Int) {
        HOLDER(0), REGISTRATION(1), NAME_CHANGE(2), DELETE(3),
    }

    /**
     * Replaces every default above; myChartItemName has no initializer, so Kotlin requires its
     * assignment here.
     */
    init {
        this.itemKey = itemKey
        this.itemType = itemType
        this.number = number
        this.defaultNameNo = defaultNameNo
        this.myChartItemName = myChartItemName
        this.itemLeftImage = itemLeftImage
        this.itemRightImage = itemRightImage
        this.itemEnable = itemEnable
    }
}
