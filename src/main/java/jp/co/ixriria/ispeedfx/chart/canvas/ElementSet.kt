/*
 * Maps indexes chosen by the caller to the IDs returned by CanvasView.add, so elements can be
 * replaced or removed by index. The remove methods take a flag to leave the element on the canvas
 * and only forget its ID.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

class ElementSet(val canvasView: CanvasView) {
    /**
     * The key is the caller's index and the value is the canvas ID.
     */
    val elements = mutableMapOf<Int, Int>()

    /**
     * An element already stored at this index is not removed from the canvas; only its ID is
     * dropped from the map.
     */
    fun put(index: Int, element: Element): Int {
        val id = this.canvasView.add(element)
        this.elements[index] = id
        return id
    }

    fun putOrReplaceElement(index: Int, element: Element): Int {
        this.elements.remove(index)?.also {
            this.canvasView.remove(it)
        }
        return this.put(index, element)
    }

    fun remove(index: Int, isRemoveInCanvas: Boolean = true) {
        this.elements.remove(index)?.also {
            if (isRemoveInCanvas) {
                this.canvasView.remove(it)
            }
        }
    }

    /**
     * The default is the opposite of remove: unless true is passed, every element stays on the
     * canvas and only the map is cleared.
     */
    fun removeAll(isRemoveInCanvas: Boolean = false) {
        if (isRemoveInCanvas) {
            val ids = this.allElementIDs()
            this.canvasView.remove(ids)
        }
        this.elements.clear()
    }

    fun allElementIDs(): IntArray {
        val ids = IntArray(this.elements.size)
        // IDs come out in the map's insertion order, because mutableMapOf keeps entries in that
        // order.
        this.elements.entries.forEachIndexed { index, entry ->
            ids[index] = entry.value
        }
        return ids
    }
}
