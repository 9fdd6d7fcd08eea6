/*
 * Base for trend overlays: a Technical that reports a right margin, zero unless a subclass
 * overrides it.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Technical
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView

abstract class Trend(core: Core, canvasView: CanvasView?) : Technical(core, canvasView) {
    open fun rightMargin(): Int = 0
}
