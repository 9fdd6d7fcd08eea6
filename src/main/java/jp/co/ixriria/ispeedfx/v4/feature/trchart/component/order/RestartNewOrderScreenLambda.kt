package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode

// Captures the arguments of the new order screen and forwards them with the composer and change flags.
class RestartNewOrderScreenLambda(
    val index: Int,
    val bidAsk: BidAsk,
    val otherBidAsk: BidAsk,
    val price: Double,
    val onTap4: () -> Unit,
    val buySellCode: BuySellCode,
    val onChange6: (Any?) -> Unit,
    val orderUnitKbnCode: OrderUnitKbnCode,
    val onChange8: (Any?) -> Unit,
    val quantity: Long,
    val quantityText: String,
    val onTap11: () -> Unit,
    val onTap12: () -> Unit,
    val onChange13: (Any?) -> Unit,
    val onChange14: (Any?) -> Unit,
    val onTap15: () -> Unit,
    val text16: String,
    val onChange17: (Any?) -> Unit,
    val onChange18: (Any?) -> Unit,
    val onTap19: () -> Unit,
    val expirationCode20: ExpirationCode,
    val onChange21: (Any?) -> Unit,
    val flag22: Boolean,
    val onChange23: (Any?) -> Unit,
    val value24: Double?,
    val text25: String,
    val onChange26: (Any?) -> Unit,
    val onChange27: (Any?) -> Unit,
    val onTap28: () -> Unit,
    val flag29: Boolean,
    val onChange30: (Any?) -> Unit,
    val executionConditionCode31: ExecutionConditionCode,
    val onChange32: (Any?) -> Unit,
    val value33: Double?,
    val text34: String,
    val onChange35: (Any?) -> Unit,
    val onChange36: (Any?) -> Unit,
    val onTap37: () -> Unit,
    val value38: Long?,
    val text39: String,
    val onChange40: (Any?) -> Unit,
    val onChange41: (Any?) -> Unit,
    val onTap42: () -> Unit,
    val expirationCode43: ExpirationCode,
    val onChange44: (Any?) -> Unit,
    val flag45: Boolean,
    val onChange46: (Any?) -> Unit,
    val onTap47: () -> Unit,
    val modifier: Modifier?,
    val flags49: Int,
    val flags50: Int,
    val flags51: Int,
    val flags52: Int,
    val flags53: Int,
    val flags54: Int,
    val flags55: Int
) : (Composer, Int) -> Unit {
    // Compose calls this with the composer as p1 and the change flags as p2, and both are passed
    // on as the last two arguments.
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments must stay in the exact parameter order of newOrderScreenLambda. Many
        // neighbours share a type, such as (Any?) -> Unit, () -> Unit, String or Double?, so a
        // swapped pair still compiles but wires the wrong callback or value. flags49 to flags55
        // are passed through unchanged.
        newOrderScreenLambda(
            index, bidAsk, otherBidAsk, price, onTap4, buySellCode, onChange6,
            orderUnitKbnCode, onChange8, quantity, quantityText, onTap11, onTap12,
            onChange13, onChange14, onTap15, text16, onChange17, onChange18, onTap19,
            expirationCode20, onChange21, flag22, onChange23, value24, text25, onChange26,
            onChange27, onTap28, flag29, onChange30, executionConditionCode31, onChange32,
            value33, text34, onChange35, onChange36, onTap37, value38, text39, onChange40,
            onChange41, onTap42, expirationCode43, onChange44, flag45, onChange46, onTap47,
            modifier, flags49, flags50, flags51, flags52, flags53, flags54, flags55,
            p1, p2
        )
    }
}
