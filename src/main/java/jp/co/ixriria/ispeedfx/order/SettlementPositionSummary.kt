/*
 * Serializable holder wrapping one mutable position summary row.
 */
package jp.co.ixriria.ispeedfx.order

import java.io.Serializable
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary

data class SettlementPositionSummary(var positionSummary: APIGetPositionSummary.Row):Serializable
