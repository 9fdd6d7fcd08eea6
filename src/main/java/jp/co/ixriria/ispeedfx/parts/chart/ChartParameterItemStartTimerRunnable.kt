/*
 * On each run, moves the given item's seek bar progress by delta, which may be negative.
 */
package jp.co.ixriria.ispeedfx.parts.chart

internal class ChartParameterItemStartTimerRunnable(
        private val item: ChartParameterItem,
        private val delta: Int): Runnable {
    override fun run() {
        item.seekBar.progress = item.seekBar.progress + delta
    }
}
