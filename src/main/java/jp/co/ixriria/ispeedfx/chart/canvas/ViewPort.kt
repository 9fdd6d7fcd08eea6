/*
 * Defines a two-way mapping between logical chart coordinates and view coordinates; implementers
 * supply the four single-axis conversions, and the point and size helpers are built on them.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

interface ViewPort {
    /**
     *     * 内部⇒表示Viewの座標変換処理
     *
     */
    fun logicalToViewCoord(logicalX: Double, logicalY: Double): NGPointF {
        return NGPointF(logicalToViewCoordX(logicalX), logicalToViewCoordY(logicalY))
    }

    /**
     *     * 内部⇒表示ViewのX座標変換処理
     *
     */
    fun logicalToViewCoordX(logicalX: Double): Float

    /**
     *     * 表示View⇒内部のX座標変換処理
     *
     */
    fun viewToLogicalCoordX(viewX: Float): Double

    /**
     *     * 内部⇒表示ViewのY座標変換処理
     *
     */
    fun logicalToViewCoordY(logicalY: Double): Float

    /**
     *     * 表示View⇒内部のY座標変換処理
     *
     */
    fun viewToLogicalCoordY(viewY: Float): Double

    fun logicalToViewCoord(logicalPoint: NGPoint): NGPointF {
        return logicalToViewCoord(logicalPoint.x, logicalPoint.y)
    }

    fun logicalToViewSize(width: Double, height: Double): NGSizeF {
        // Converts width and height as if they were coordinates, so any axis offset is included;
        // implementations needing pure scaling override this, as SimpleViewPort does.
        return NGSizeF(logicalToViewCoordX(width),logicalToViewCoordY(height))
    }

    fun logicalToViewSize(size: NGSize): NGSizeF {
        return logicalToViewSize(size.width, size.height)
    }
}
