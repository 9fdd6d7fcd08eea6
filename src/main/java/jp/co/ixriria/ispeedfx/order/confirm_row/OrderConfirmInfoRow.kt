/*
 * Renders one non-selectable information row of the order confirmation screen: a title, a value,
 * an optional nested list of positions, and a 4 dp buy/sell color stripe along the left edge.
 * Assigning positionsSummaryValue or positionsValue orders the items by the iteration order of
 * Symbols.symbols, placing a pair's buy side before its sell side, then shows the list area and
 * binds one of the two nested adapters. Both adapters display the opposite side of each entry, in
 * that side's skin color. The views are looked up by id on every access rather than cached.
 */
package jp.co.ixriria.ispeedfx.order.confirm_row

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.SettlementPositionSummary

class OrderConfirmInfoRow : OrderConfirmBaseRow {
    /**
     * Selects the stripe color in onDraw; the setter invalidates so a change repaints at once.
     */
    var buySell: BuySellCode? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Items whose currency pair matches no entry in Symbols.symbols are dropped, and a null list
     * leaves the adapter empty; the list area is still made visible.
     */
    var positionsSummaryValue: List<SettlementPositionSummary>? = null
        set(value) {
            field = value

            var workTmpList: MutableList<SettlementPositionSummary> =  mutableListOf()

            //通貨ペア順に並べる
            for (sp in Symbols.symbols){
                var currencyPairCode=sp.value.currencyPairCode

                value?.forEach{ v->
                    if(currencyPairCode==v.positionSummary.currencyPairCode){

                        var addFlg=false
                        // The index range is fixed from the size at loop start, so entries
                        // inserted during the scan shift later indices. Example: list [pair A BUY]
                        // and incoming pair A SELL inserts at 1, giving [BUY, SELL]; list [pair A
                        // SELL] and incoming BUY inserts at 0, giving the same order.
                        for(i in 0..workTmpList.size -1){

                            //通貨ペアが一致して売買が違うかどうか
                            if((workTmpList[i].positionSummary.currencyPairCode==v.positionSummary.currencyPairCode)&&
                                    (workTmpList[i].positionSummary.buySellType!=v.positionSummary.buySellType)) {

                                //同じ通貨ペアでは買を先、売を後に並べる
                                if(workTmpList[i].positionSummary.buySellType==BuySellCode.BUY) {
                                    workTmpList.add(i + 1, v)
                                }else{
                                    workTmpList.add(i  , v)
                                }
                                addFlg=true
                            }
                        }

                        //売買の違う同じ通貨ペアがない場合は最後に追加
                        if(!addFlg){
                            workTmpList.add( v)
                        }
                    }
                }
            }

            val adapter = OrderConfirmSummaryAdapter(context, workTmpList)
            valueListArea?.visibility = View.VISIBLE
            valueListView?.adapter = adapter
            valueListView?.overScrollMode = View.OVER_SCROLL_NEVER

            // With a list shown, the title is aligned to the top and given a 6 dp top margin; the
            // cast requires its layout params to be margin params.
            titleLabel?.gravity = Gravity.TOP
            var lp = titleLabel?.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = dpToPx(6)
            titleLabel?.layoutParams = lp

            invalidate()

        }

    /**
     * Ordered the same way as positionsSummaryValue, then collapsed by getUniqueList to one
     * name:side string per pair and side, so several positions of the same pair and side show as a
     * single line.
     */
    var positionsValue: List<SettlementPosition>? = null
        set(value) {
            field = value

            var workTmpList: MutableList<SettlementPosition> =  mutableListOf()

            //通貨ペア順に並べる
            for (sp in Symbols.symbols){
                var currencyPairCode=sp.value.currencyPairCode

                value?.forEach{ v->
                    if(currencyPairCode==v.position.currencyPairCode){

                        var addFlg=false
                        for(i in 0..workTmpList.size -1){

                            //通貨ペアが一致して売買が違うかどうか
                            if((workTmpList[i].position.currencyPairCode==v.position.currencyPairCode)&&
                                    (workTmpList[i].position.buySellType!=v.position.buySellType)) {

                                //同じ通貨ペアでは買を先、売を後に並べる
                                if(workTmpList[i].position.buySellType==BuySellCode.BUY) {
                                    workTmpList.add(i + 1, v)
                                }else{
                                    workTmpList.add(i  , v)

                                }
                                addFlg=true
                            }
                        }

                        //売買の違う同じ通貨ペアがない場合は最後に追加
                        if(!addFlg){
                            workTmpList.add( v)
                        }
                    }
                }
            }

            //同じ通貨ペア・売買の重複を除く
            var workUniqueList= getUniqueList(workTmpList)

            val adapter = OrderConfirmListAdapter(context, workUniqueList)
            valueListArea?.visibility = View.VISIBLE
            valueListView?.adapter = adapter

            valueListView?.overScrollMode = View.OVER_SCROLL_NEVER

            titleLabel?.gravity = Gravity.TOP
            var lp = titleLabel?.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = dpToPx(6)
            titleLabel?.layoutParams = lp

            invalidate()

        }

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        canSelectRow = false
    }

    /**
     * valueLabel and numericValueLabel both resolve R.id.value, so the same view is colored twice.
     */
    override fun onUpdateSkin() {
        titleLabel?.setTextColor(Skin.sectionHeaderText)
        valueLabel?.setTextColor(Skin.basic)
        numericValueLabel?.setTextColor(Skin.basic)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // A null buySell gives color 0, which is fully transparent, so no stripe is visible.
        paint.color = when (buySell) {
            BuySellCode.BUY -> Skin.buy
            BuySellCode.SELL -> Skin.sell
            else -> 0
        }

        paint.style = Paint.Style.FILL

        // The stripe spans the full row height and 4 dp of width from the left edge.
        canvas.drawRect(Rect(0, 0, dpToPx(4), height), paint)
    }

    /**
     * Builds a key of symbol name, colon and buySellName for each position, keeping the input
     * order, and distinct keeps the first occurrence of each. A pair missing from Symbols.symbols
     * yields an empty name, so the key is ":" followed by the side name.
     */
    private fun getUniqueList(itemList: List<SettlementPosition>):List<String>{
        var workList = mutableListOf<String>()

        itemList.forEach{
            var symbol = Symbols.symbols[it.position.currencyPairCode]
            var symbolName= symbol?.name ?: ""

            var buySellValue = symbolName + ":" + it.position.buySellName
            workList.add(buySellValue)

        }

        return workList.distinct()

    }

    /**
     * Each getter runs findViewById on every access, so it returns null while the row holds no
     * view with that id.
     */
    val titleLabel: TextView? get() = findViewById(androidx.media.R.id.title)
    val valueLabel: TextView? get() = findViewById(R.id.value)

    val numericValueLabel: TextView? get() = findViewById(R.id.value)
    private val valueListArea: LinearLayout? get() = findViewById(R.id.valueListArea)
    private val valueListView: ListView? get() = findViewById(R.id.valueList)

    //custom ListAdapter
    class OrderConfirmListAdapter(
            context : Context, itemList: List<String>
    ) : BaseAdapter() {
        val itemList: List<String> = itemList

        // A fresh view is inflated on each call, ignoring convertView. Each item is split on ':'
        // into pair name and side; the side is shown raw first and then replaced by the opposite
        // side when it equals a BuySellCode labelString. Example: "A:" plus BUY.labelString shows
        // SELL.labelString in Skin.sell; an unmatched side keeps its raw text and the layout's
        // text color.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(App.context).inflate(R.layout.item_order_confirm_list, null)


            val currencyPairValue   = view.findViewById(R.id.currency_pair_value)as TextView
            val buySellValue        = view.findViewById(R.id.buy_sell_value)as TextView


            var split = itemList[position].split(':')

            val currencyPair=split.getOrNull(0) ?: ""
            currencyPairValue.text =currencyPair

            val buySell=split.getOrNull(1) ?: ""
            buySellValue.setText(buySell)


            //反対売買なので逆にする
            val tmpbuySell=split.getOrNull(1)?: ""
            if(tmpbuySell==BuySellCode.BUY.labelString){
                buySellValue.setText(BuySellCode.SELL.labelString)
                buySellValue.setTextColor(Skin.sell)
            }else if(tmpbuySell==BuySellCode.SELL.labelString){
                buySellValue.setText(BuySellCode.BUY.labelString)
                buySellValue.setTextColor(Skin.buy)
            }

            return view
        }

        override fun getItem(position: Int): Any {
            return itemList[position]
        }

        // All items report id 0, so ids cannot tell rows apart.
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return itemList.size
        }
    }

    //custom ListAdapter Summary
    class OrderConfirmSummaryAdapter(context : Context, itemList: List<SettlementPositionSummary>) : BaseAdapter() {
        val itemList: List<SettlementPositionSummary> = itemList

        /**
         * Inflates a new view per call like OrderConfirmListAdapter, but reads the name from
         * Symbols.symbols by currency pair code and the side from the summary's buySellType
         * directly; a pair not in Symbols.symbols shows an empty name.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(App.context).inflate(R.layout.item_order_confirm_list, null)


            val currencyPairValue   = view.findViewById(R.id.currency_pair_value)as TextView
            val buySellValue        = view.findViewById(R.id.buy_sell_value)as TextView


            val summaryObject=itemList[position]

            var symbol = Symbols.symbols[summaryObject.positionSummary.currencyPairCode]
            var symbolName=symbol?.name ?: ""

            //開始は通貨ペア 例:ドル円
            currencyPairValue.text =symbolName

            //反対売買なので逆にする
            val buySellType=summaryObject.positionSummary.buySellType
            // Only BUY and SELL set the side text and color; any other value leaves that view as
            // inflated.
            when(buySellType){
                BuySellCode.BUY->{
                    buySellValue.setText(BuySellCode.SELL.labelString)
                    buySellValue.setTextColor(Skin.sell)
                }
                BuySellCode.SELL->{
                    buySellValue.setText(BuySellCode.BUY.labelString)
                    buySellValue.setTextColor(Skin.buy)
                }
            }

            return view
        }

        override fun getItem(position: Int): Any {
            return itemList[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return itemList.size
        }
    }

}
