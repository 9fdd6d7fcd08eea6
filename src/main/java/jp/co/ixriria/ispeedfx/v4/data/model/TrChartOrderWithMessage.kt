/*
 * Bundles an order with its reception message, a cancel flag, the source screen, an optional
 * SiteCatalystParameter and an optional API that defaults to null.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

data class TrChartOrderWithMessage(
    val order: Order,
    val orderReceptionMessage: OrderReceptionMessage,
    val shouldCancel: Boolean,
    val sourceScreen: SourceScreen,
    val completeSiteCatalystParameter: SiteCatalystParameter?,
    val api: API? = null
)
