package jp.co.ixriria.ispeedfx.chart.canvas

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Draws an ordered list of layers in list order, so later layers paint over earlier ones.
 */
class VirtualCanvasView : View {
    val layers: MutableList<ElementLayer> = mutableListOf()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun put(layer: ElementLayer) {
        // Removing first moves an already present layer to the end, drawn last, instead of adding
        // it twice; neither put nor remove redraws the view.
        layers.remove(layer)
        layers.add(layer)
    }

    fun remove(layer: ElementLayer) {
        layers.remove(layer)
    }

    override fun onDraw(canvas: Canvas) {
        layers.forEach { layer -> layer.onDraw(canvas) }
    }
}
