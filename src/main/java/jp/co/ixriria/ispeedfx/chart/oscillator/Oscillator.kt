/*
 * Base for oscillator technicals: adds a drawing layer and legend drawers that must be assigned
 * before they are read, defaults to a 0..1 vertical range with no grid lines, and draws term
 * segments.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.Technical
import jp.co.ixriria.ispeedfx.chart.TermStrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementLayer
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.chart.draw.LegendDraw
import jp.co.ixriria.ispeedfx.v4.feature.trchart.LegendDrawV4

abstract class Oscillator(core: Core, canvasView: CanvasView?) : Technical(core, canvasView) {
  lateinit var layer: ElementLayer
  lateinit var legendDraw: LegendDraw
  lateinit var legendDrawV4: LegendDrawV4

  /**
   * The default ignores the index span; it is open so subclasses can fit their own values.
   */
  open fun canvasYRange(index0: Int, index1: Int) = Range(0.0, 1.0)
  open fun yGrids(range: Range): List<Double> = listOf()

  protected fun drawTermLine(
    termSet: ElementSet,
    term: TermStrokeConfigItem,
    index: Int,
    x0: Double,
    y0: Double,
    x1: Double,
    y1: Double,
    zIndex: NGElementZIndex
  ) {
    if (term.visible) {
      val e = LineElement(x0, y0, x1, y1)
      e.strokeStyle = term.strokeStyle
      e.zIndex = zIndex
      // The segment joins the previous point to this one and is keyed by index0, so redrawing
      // index 5 replaces the element stored under 4.
      e.index0 = index - 1
      e.index1 = index
      termSet.putOrReplaceElement(e.index0, e)
    }
  }
}
