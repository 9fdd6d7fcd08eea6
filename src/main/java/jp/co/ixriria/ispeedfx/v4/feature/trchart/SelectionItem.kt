/*
 * Selectable list entries with a selected flag and display text, each carrying either an integer
 * currency pair code or a Period.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

sealed class SelectionItem(open val isSelected:Boolean, open val text:String){
    class CurrencyPairCode(override val isSelected: Boolean,override val text:String,val currencyPairCode:Int):SelectionItem(isSelected,text)
    class Period(override val isSelected: Boolean,override val text:String,val period: jp.co.ixriria.ispeedfx.foundation.Period):SelectionItem(isSelected,text)
}
