/*
 * Serves as the base for bar-style technicals. Unless a subclass overrides them, it reports no
 * legends and no legend values for any index.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Technical
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView

abstract class Bar(core: Core, canvasView: CanvasView?) : Technical(core, canvasView) {

    override fun legends(): List<Legend> {
        return listOf()
    }

    override fun values(index: Int): List<LegendValue> {
        return listOf()
    }
}
