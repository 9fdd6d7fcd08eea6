/*
 * Groups three SiteCatalystParameter values, one each for the click, confirm and complete steps of
 * an order.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

data class TrChartRatOrderParameter(
    val onClickParam: SiteCatalystParameter,
    val confirmParam: SiteCatalystParameter,
    val completeParam: SiteCatalystParameter
)
