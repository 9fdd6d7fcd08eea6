/*
 * Handles a width choice on a segmented control for one trend line. Indexes 0, 1 and 2 set the
 * item width to LEVEL1, LEVEL2 or LEVEL3 and label the button 1pt, 2pt or 3pt. It then calls the
 * adapter's widthSegmentedClose and saves the config. Last, it posts a reload event whose name
 * depends on whether the adapter's tagName equals ChartViewV4.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.widget.Button
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.chart.TrendLineConfigItem
import jp.co.ixriria.ispeedfx.chart.TrendLineConfigItemWidth
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControlV2
import org.greenrobot.eventbus.EventBus

class TrendLineWidthSegmentedListener(private val trendLineItem: TrendLineConfigItem, private val widthButton: Button, private val adapter: TrendLineConfigDialog.TrendLineConfigListAdapter, private val display: TrendLineConfigDialog.TrendLineConfigListAdapter.TrendLineConfigDisplay) : SegmentedControlV2.Listener {
    override fun onChangeSegmented(segmented: SegmentedControlV2) {
        when (segmented.selectedIndex) {
            0 -> {
                trendLineItem.width = TrendLineConfigItemWidth.LEVEL1
                widthButton.text = "1pt"
            }
            1 -> {
                trendLineItem.width = TrendLineConfigItemWidth.LEVEL2
                widthButton.text = "2pt"
            }
            2 -> {
                trendLineItem.width = TrendLineConfigItemWidth.LEVEL3
                widthButton.text = "3pt"
            }
        }
        // This runs for every index, so an index outside 0 to 2 leaves the width and label as they
        // were but still saves and posts.
        adapter.widthSegmentedClose(display, trendLineItem)
        adapter.trendLineConfigDataSave()
        if (adapter.tagName == TrendLineConfigDialog.ChartViewV4) {
            EventBus.getDefault().post(DialogResultEvent("TrendLineConfigDialog_ConfigLoad_V4"))
        } else {
            EventBus.getDefault().post(DialogResultEvent("TrendLineConfigDialog_ConfigLoad"))
        }
    }
}
