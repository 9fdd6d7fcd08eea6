/*
 * Turns an Order, and in some cases a position row from the position APIs, into ordered lists of
 * OrderConfirmationItem entries. There is one function per block: a top block, a new-order block,
 * a settlement block, two OCO leg blocks, and plain position detail blocks. Each order function
 * picks a branch with when or is checks on the concrete Order subtype and returns an empty list
 * for any type it has no branch for, so a caller can ask every block function about any order. The
 * functions share no state and need no call order. Required fields are read with !! or
 * requireNotNull, so a missing value throws instead of being skipped.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.model.ASStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFDOrderOfFirstExecution
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFOOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFOOrderOfFirstExecution
import jp.co.ixriria.ispeedfx.order.model.CorrectNewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectSettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectSettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFOOrder
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.NewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.Order.SettlementType.SELECT_SUMMARY
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueDivider

/**
 * Builds the header block. The when branches are tried top to bottom, so an order that matches an
 * earlier is check never reaches a later one. New-order types give at most three entries, and
 * OrderDate is left out when orderDate is 0L; for example, a NewStreamingOrder with orderDate 0L
 * yields only CurrencyPairCode and OrderKind. Settlement-style branches add position fields and
 * omit ContractDate when settlementType is SELECT_SUMMARY, which gives seven entries instead of
 * eight. The CorrectNew Leave, IFD, OCO and IFO branches always include OrderDate, even when it is
 * 0L, and pass true for isCorrect whatever the caller gave. A null currencyPairCode or orderKind
 * throws IllegalArgumentException.
 */
fun getOrderConfirmationTopItemList(
    order: Order,
    isCorrect: Boolean,
    shouldCancel: Boolean,
    noSuffix: Boolean,
    positionSummaryRow: APIGetPositionSummary.Row?
): List<OrderConfirmationItem> = when(order) {
        is ASStreamingOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is NewStreamingOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is NewLeaveOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is NewIFDOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is NewOCOOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is NewIFOOrder -> listOfNotNull(
            if (order.orderDate != 0L) OrderConfirmationItem.OrderDate(order.orderDate) else null,
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix)
        )
        is SettlementStreamingOrder -> listOfNotNull(
            if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        is SettlementLeaveOrder -> if (positionSummaryRow != null) {
            // With a summary row, the whole block comes from that row: currency pair, side, both
            // quantities, AverageContractRate and TotalPl. That makes seven entries and never a
            // ContractDate. The only value read from the order is orderKind, so order.position and
            // order.currencyPairCode may be null on this path, unlike the fallback below, where
            // every position field goes through !!. Whether the aggregated or the single-position
            // layout appears depends only on whether the caller passes a row. settlementType is
            // not consulted here, so a row given with a non-summary settlement type still produces
            // the aggregated layout.
            listOfNotNull(
                OrderConfirmationItem.CurrencyPairCode(positionSummaryRow.currencyPairCode),
                OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
                OrderConfirmationItem.BuySell(positionSummaryRow.buySellType),
                OrderConfirmationItem.PositionQuantity(positionSummaryRow.positionAmount.toLong()),
                OrderConfirmationItem.OrderQuantity(positionSummaryRow.orderAmount.toLong()),
                OrderConfirmationItem.AverageContractRate(positionSummaryRow.averageOpenRate, positionSummaryRow.currencyPairCode),
                OrderConfirmationItem.TotalPl(positionSummaryRow.floatingPLBook)
            )
        } else {
            // Without a summary row, the layout matches the SettlementStreamingOrder branch: up to
            // eight entries built from order.position. SELECT_SUMMARY only removes the
            // ContractDate entry. The remaining entries still read position, so a SELECT_SUMMARY
            // order with no position and no row throws NullPointerException at the BuySell entry,
            // after the currency pair and order kind have been built. Both quantities are
            // converted with toLong() before being wrapped. ContractRate and Pl come from openRate
            // and bookFloatingPL of the same position, so the block describes one position only.
            listOfNotNull(
                if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
                OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
                OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
                OrderConfirmationItem.BuySell(order.position!!.buySellType),
                OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
                OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
                OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
                OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
            )
        }
        is SettlementOCOOrder -> if (positionSummaryRow != null) {
            // Same summary layout as the SettlementLeaveOrder branch above. The two are written
            // out separately, so adding, removing or reordering a summary entry must be done in
            // both places to keep leave and OCO settlement headers alike. As there, only orderKind
            // is required from the order, the currency pair shown is the row's and not
            // order.currencyPairCode, and the rate entry is AverageContractRate with the row's
            // averageOpenRate rather than a single position's openRate.
            listOfNotNull(
                OrderConfirmationItem.CurrencyPairCode(positionSummaryRow.currencyPairCode),
                OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
                OrderConfirmationItem.BuySell(positionSummaryRow.buySellType),
                OrderConfirmationItem.PositionQuantity(positionSummaryRow.positionAmount.toLong()),
                OrderConfirmationItem.OrderQuantity(positionSummaryRow.orderAmount.toLong()),
                OrderConfirmationItem.AverageContractRate(positionSummaryRow.averageOpenRate, positionSummaryRow.currencyPairCode),
                OrderConfirmationItem.TotalPl(positionSummaryRow.floatingPLBook)
            )
        } else {
            // Fallback for an OCO settlement without a row. It is identical to the
            // SettlementLeaveOrder fallback, including the rule that SELECT_SUMMARY drops only
            // ContractDate while position must still be non-null. ContractRate takes its pair code
            // from position, while the CurrencyPairCode entry uses the order's own code through
            // requireNotNull. So a null order.currencyPairCode throws IllegalArgumentException
            // here even though position carries its own code. The Pl entry uses the position's
            // bookFloatingPL, not a total.
            listOfNotNull(
                if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
                OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
                OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
                OrderConfirmationItem.BuySell(order.position!!.buySellType),
                OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
                OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
                OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
                OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
            )
        }
        is SelectSettlementOrder -> listOfNotNull(
            if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        is CorrectSettlementLeaveOrder -> listOfNotNull(
            if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        is CorrectSettlementOCOOrder -> listOfNotNull(
            if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        is CorrectNewLeaveOrder,
        is CorrectNewIFDOrder -> listOf(
            OrderConfirmationItem.OrderDate(order.orderDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), true, shouldCancel, noSuffix)
        )
        is CorrectNewIFDOrderOfFirstExecution -> listOfNotNull(
            OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        is CorrectNewOCOOrder,
        is CorrectNewIFOOrder -> listOf(
            OrderConfirmationItem.OrderDate(order.orderDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), true, shouldCancel, noSuffix)
        )
        is CorrectNewIFOOrderOfFirstExecution -> listOfNotNull(
            if (order.settlementType == SELECT_SUMMARY) null else OrderConfirmationItem.ContractDate(order.position!!.execDate),
            OrderConfirmationItem.CurrencyPairCode(requireNotNull(order.currencyPairCode)),
            OrderConfirmationItem.OrderKind(requireNotNull(order.orderKind), isCorrect, shouldCancel, noSuffix),
            OrderConfirmationItem.BuySell(order.position!!.buySellType),
            OrderConfirmationItem.PositionQuantity(order.position!!.positionAmount.toLong()),
            OrderConfirmationItem.OrderQuantity(order.position!!.orderAmount.toLong()),
            OrderConfirmationItem.ContractRate(order.position!!.openRate, order.position!!.currencyPairCode),
            OrderConfirmationItem.Pl(order.position!!.bookFloatingPL)
        )
        else -> listOf()
    }

/**
 * Builds the block for the opening side of an order. Most new and CorrectNew types give four
 * entries in a fixed order: side from buySellValue, Quantity, the first execution condition with
 * rate1Value and true as its fourth argument, and ExpirationDate from expiration1Value. The two
 * OCO types give only Quantity, because each leg's side, condition and rate come from
 * getOrderConfirmationOco1ItemList and getOrderConfirmationOco2ItemList. Settlement types, the
 * OfFirstExecution corrections and any unlisted type return an empty list. Every value is read
 * with !!, so a NewLeaveOrder with a null quantity throws NullPointerException rather than giving
 * a shorter list. listOfNotNull never drops an entry here, because no entry can be null.
 */
fun getOrderConfirmationNewItemList(order: Order): List<OrderConfirmationItem> =
    when(order) {
        is ASStreamingOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is NewStreamingOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is NewLeaveOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is NewIFDOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is NewOCOOrder -> listOf(
            OrderConfirmationItem.Quantity(order.quantity!!.toLong())
        )
        is NewIFOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is SettlementStreamingOrder -> listOf()
        is SettlementLeaveOrder -> listOf()
        is SettlementOCOOrder -> listOf()
        is SelectSettlementOrder -> listOf()
        is CorrectSettlementLeaveOrder -> listOf()
        is CorrectSettlementOCOOrder -> listOf()
        is CorrectNewLeaveOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is CorrectNewIFDOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is CorrectNewIFDOrderOfFirstExecution -> listOf()
        is CorrectNewOCOOrder -> listOf(
            OrderConfirmationItem.Quantity(order.quantity!!.toLong())
        )
        is CorrectNewIFOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition1Value!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is CorrectNewIFOOrderOfFirstExecution -> listOf()
        else -> listOf()
    }

/**
 * Builds the closing side. For IFD and IFO types, BuySell is buySellValue.reverse(). For
 * SettlementLeaveOrder and SettlementOCOOrder, it is the row's buySellType reversed, or
 * buySellValue unreversed when there is no row. Quantity also prefers the row's positionAmount,
 * and the right side of the elvis is only evaluated on null, so a row with positionAmount 30000
 * yields Quantity(30000) even when order.quantity is null. A TRAIL condition swaps the rate entry
 * for ExecutionConditionTrail, and SettlementLeaveOrder passes rate1Value as the trail. Two-leg
 * branches mark both legs DOTTED_LINE and pass true, then false. Their first leg is fixed to
 * LIMIT, except in NewIFOOrder, which asks executionCondition(RATE2).
 */
fun getOrderConfirmationSettlementItemList(
    order: Order,
    positionSummaryRow: APIGetPositionSummary.Row?
): List<OrderConfirmationItem> =
    when(order) {
        is ASStreamingOrder -> listOf()
        is NewStreamingOrder -> listOf()
        is NewLeaveOrder -> listOf()
        is NewIFDOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            if (order.executionCondition2Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition2Value!!,
                    order.settlementTrail!!
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition2Value!!,
                    order.settlementRate!!,
                    order.currencyPairCode!!,
                    true
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration2Value!!)
        )
        is NewIFOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition(OrderItemType.RATE2)!!,
                order.rate2Value!!,
                order.currencyPairCode!!,
                true,
                LabelValueDivider.DOTTED_LINE
            ),
            if (order.executionCondition3Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition3Value!!,
                    order.oco2Trail!!,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition3Value!!,
                    order.oco2Rate!!,
                    order.currencyPairCode!!,
                    false,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration2Value!!)
        )
        is SettlementStreamingOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong())
        )
        is SettlementLeaveOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(
                positionSummaryRow?.buySellType?.reverse()
                    ?: order.buySellValue!!
            ),
            OrderConfirmationItem.Quantity(
                (positionSummaryRow?.positionAmount
                    ?: order.quantity!!).toLong()
            ),
            if (order.executionCondition1Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition1Value!!,
                    order.rate1Value!!
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition1Value!!,
                    order.rate1Value!!,
                    order.currencyPairCode!!,
                    true
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is SettlementOCOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(
                positionSummaryRow?.buySellType?.reverse()
                    ?: order.buySellValue!!
            ),
            OrderConfirmationItem.Quantity(
                (positionSummaryRow?.positionAmount
                    ?: order.quantity!!).toLong()
            ),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                ExecutionConditionCode.LIMIT,
                order.oco1Rate!!,
                order.currencyPairCode!!,
                true,
                LabelValueDivider.DOTTED_LINE
            ),
            if (order.oco2ExecutionCondition == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.oco2ExecutionCondition!!,
                    order.oco2Trail!!,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.oco2ExecutionCondition!!,
                    order.oco2Rate!!,
                    order.currencyPairCode!!,
                    false,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is SelectSettlementOrder -> listOf()
        is CorrectSettlementLeaveOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            if (order.executionCondition1Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition1Value!!,
                    order.trail!!
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition1Value!!,
                    order.rate!!,
                    order.currencyPairCode!!,
                    true
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is CorrectSettlementOCOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                ExecutionConditionCode.LIMIT,
                order.oco1Rate!!,
                order.currencyPairCode!!,
                true,
                LabelValueDivider.DOTTED_LINE
            ),
            if (order.oco2ExecutionCondition == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.oco2ExecutionCondition!!,
                    order.oco2Trail!!,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.oco2ExecutionCondition!!,
                    order.oco2Rate!!,
                    order.currencyPairCode!!,
                    false,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
        is CorrectNewIFDOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            if (order.executionCondition2Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition2Value!!,
                    order.settlementTrail!!
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition2Value!!,
                    order.settlementRate!!,
                    order.currencyPairCode!!,
                    true
                ),
            OrderConfirmationItem.ExpirationDate(order.settlementExpiration!!)
        )
        is CorrectNewIFDOrderOfFirstExecution -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            if (order.executionCondition2Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition2Value!!,
                    order.settlementTrail!!
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition2Value!!,
                    order.settlementRate!!,
                    order.currencyPairCode!!,
                    true
                ),
            OrderConfirmationItem.ExpirationDate(order.settlementExpiration!!)
        )
        is CorrectNewIFOOrder -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                ExecutionConditionCode.LIMIT,
                order.rate2Value!!,
                order.currencyPairCode!!,
                true,
                LabelValueDivider.DOTTED_LINE
            ),
            if (order.executionCondition3Value == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.executionCondition3Value!!,
                    order.oco2Trail!!,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.executionCondition3Value!!,
                    order.oco2Rate!!,
                    order.currencyPairCode!!,
                    false,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration2Value!!)
        )
        is CorrectNewIFOOrderOfFirstExecution -> listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellValue!!.reverse()),
            OrderConfirmationItem.Quantity(order.quantity!!.toLong()),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                ExecutionConditionCode.LIMIT,
                order.oco1Rate!!,
                order.currencyPairCode!!,
                true,
                LabelValueDivider.DOTTED_LINE
            ),
            if (order.oco2ExecutionCondition == ExecutionConditionCode.TRAIL)
                OrderConfirmationItem.ExecutionConditionTrail(
                    order.oco2ExecutionCondition!!,
                    order.oco2Trail!!,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                )
            else
                OrderConfirmationItem.ExecutionConditionOrderRate(
                    order.oco2ExecutionCondition!!,
                    order.oco2Rate!!,
                    order.currencyPairCode!!,
                    false,
                    suffixDivider = LabelValueDivider.DOTTED_LINE
                ),
            OrderConfirmationItem.ExpirationDate(order.expiration2Value!!)
        )
        else -> listOf()
    }

/**
 * Builds the first OCO leg, for NewOCOOrder and CorrectNewOCOOrder only. Any other type, including
 * the settlement OCO types, gets an empty list. The || check smart-casts order only to their
 * common type Order, so buySellMark and executionCondition are called as Order members. The RATE1
 * argument selects this leg's side and condition, which are paired with rate1Value. This leg adds
 * no expiration entry; the order's expiration appears once, at the end of the second leg.
 */
fun getOrderConfirmationOco1ItemList(order: Order): List<OrderConfirmationItem> =
    if (order is NewOCOOrder || order is CorrectNewOCOOrder)
        /**
         * Always exactly two entries, side then condition with rate. A null side, condition,
         * rate1Value or currencyPairCode throws NullPointerException instead of shortening the
         * list. Unlike getOrderConfirmationNewItemList, this block has no Quantity entry: for OCO
         * orders, the single quantity is shown once in the new-order block and applies to both
         * legs as displayed.
         */
        listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellMark(OrderItemType.RATE1)!!),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition(OrderItemType.RATE1)!!,
                order.rate1Value!!,
                order.currencyPairCode!!,
                true
            )
        )
    else
        listOf()

/**
 * Second OCO leg. It mirrors the first, using RATE2 and rate2Value, for the same two order types,
 * and returns an empty list otherwise. Both legs here pass true as the fourth argument and use the
 * default divider. The second leg of the settlement OCO and IFO branches instead passes false with
 * a DOTTED_LINE divider, so the two layouts differ on purpose in the shown code and should be
 * compared before being merged.
 */
fun getOrderConfirmationOco2ItemList(order: Order): List<OrderConfirmationItem> =
    if (order is NewOCOOrder || order is CorrectNewOCOOrder)
        /**
         * Always three entries. The order's expiration1Value is placed after this leg's rate, even
         * though the leg otherwise reads RATE2 values. Among these lists, this is the only place a
         * NewOCOOrder or CorrectNewOCOOrder shows an expiration: the top block has none, the
         * new-order block has only Quantity, and the settlement block returns an empty list for
         * them.
         */
        listOfNotNull(
            OrderConfirmationItem.BuySell(order.buySellMark(OrderItemType.RATE2)!!),
            OrderConfirmationItem.ExecutionConditionOrderRate(
                order.executionCondition(OrderItemType.RATE2)!!,
                order.rate2Value!!,
                order.currencyPairCode!!,
                true
            ),
            OrderConfirmationItem.ExpirationDate(order.expiration1Value!!)
        )
    else
        listOf()

/**
 * Detail block for one position row. It has six entries, in the same order as the single-position
 * part of getOrderConfirmationTopItemList, minus OrderKind and Pl. No null checks or assertions
 * are made, so the row's fields are used as given. The currency pair appears as its own entry and
 * is also passed to ContractRate with openRate. Quantities go through toLong() like the other
 * quantity entries.
 */
fun getPositionSingleDetailItemList(
    row: APIGetPositionList.Row
): List<OrderConfirmationItem> =
    listOf(
        OrderConfirmationItem.ContractDate(row.execDate),
        OrderConfirmationItem.CurrencyPairCode(row.currencyPairCode),
        OrderConfirmationItem.BuySell(row.buySellType),
        OrderConfirmationItem.PositionQuantity(row.positionAmount.toLong()),
        OrderConfirmationItem.OrderQuantity(row.orderAmount.toLong()),
        OrderConfirmationItem.ContractRate(row.openRate, row.currencyPairCode)
    )

/**
 * Detail block for an aggregated row. It has five entries, matching the summary branches of
 * getOrderConfirmationTopItemList without OrderKind and TotalPl, and it has no date entry at all.
 * The rate shown is the row's averageOpenRate, wrapped in AverageContractRate rather than
 * ContractRate. This is what distinguishes it from getPositionSingleDetailItemList, together with
 * the missing ContractDate.
 */
fun getPositionSummaryDetailItemList(
    row: APIGetPositionSummary.Row
): List<OrderConfirmationItem> =
    listOf(
        OrderConfirmationItem.CurrencyPairCode(row.currencyPairCode),
        OrderConfirmationItem.BuySell(row.buySellType),
        OrderConfirmationItem.PositionQuantity(row.positionAmount.toLong()),
        OrderConfirmationItem.OrderQuantity(row.orderAmount.toLong()),
        OrderConfirmationItem.AverageContractRate(row.averageOpenRate, row.currencyPairCode)
    )
