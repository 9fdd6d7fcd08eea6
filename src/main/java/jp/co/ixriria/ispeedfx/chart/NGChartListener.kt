package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView

interface NGChartListener {
  /**
   * ohlc may be null. There is one overload per chart view type.
   */
  fun onChangeDisplayOHLC(chart: NGChartView, ohlc: OHLC?)
  fun onChangeDisplayOHLC(chart: ChartView, ohlc: OHLC?)
}
