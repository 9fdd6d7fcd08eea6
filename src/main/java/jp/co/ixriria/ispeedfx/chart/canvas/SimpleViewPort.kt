/*
 * Maps logical chart coordinates to view pixels and back with one linear scale per axis, anchoring
 * logicalLeft at left and logicalTop at top.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

class SimpleViewPort(
    val left: Double,
    val right: Double,
    val top: Double,
    val bottom: Double,
    val logicalLeft: Double,
    val logicalRight: Double,
    val logicalTop: Double,
    val logicalBottom: Double
) : ViewPort {

    /**
     * Each ratio is view span over logical span, kept as Float: view 0..200 over logical 100..150
     * gives xRatio=4, which maps logical 110 to 40 and back; the logical bounds must differ.
     */
    val xRatio = ((right - left) / (logicalRight - logicalLeft)).toFloat()
    val yRatio = ((bottom - top) / (logicalBottom - logicalTop)).toFloat()

    override fun logicalToViewCoordX(logicalX: Double): Float {
        return (left + xRatio * (logicalX - logicalLeft)).toFloat()
    }

    override fun viewToLogicalCoordX(viewX: Float): Double {
        return (viewX - left) / xRatio + logicalLeft
    }

    override fun logicalToViewCoordY(logicalY: Double): Float {
        return (top + yRatio * (logicalY - logicalTop)).toFloat()
    }

    override fun viewToLogicalCoordY(viewY: Float): Double {
        return (viewY - top) / yRatio + logicalTop
    }

    override fun logicalToViewCoord(logicalPoint: NGPoint): NGPointF {
        return logicalToViewCoord(logicalPoint.x, logicalPoint.y)
    }

    /**
     * Scales sizes by the ratios alone, skipping the origin offset that the interface default
     * adds.
     */
    override fun logicalToViewSize(width: Double, height: Double): NGSizeF {
        return NGSizeF((xRatio * width).toFloat(), (yRatio * height).toFloat())
    }

    override fun logicalToViewSize(size: NGSize): NGSizeF {
        return logicalToViewSize(size.width, size.height)
    }
}
