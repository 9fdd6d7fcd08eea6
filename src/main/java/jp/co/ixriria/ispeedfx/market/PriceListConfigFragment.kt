/*
 * Screen for reordering the price list and choosing which pairs it shows. It loads the stored
 * records in onCreate and adds one draggable PriceConfigRow per record to the DragLinearLayout.
 * Done rebuilds the records from each row's on-screen position and checked state, saves them,
 * posts PriceListUpdatedEvent and closes the screen. Cancel closes the screen without saving.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import com.jmedeisis.draglinearlayout.DragLinearLayout

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.applock.PriceListUpdatedEvent
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish

import org.greenrobot.eventbus.EventBus

public class PriceListConfigFragment : NGFragment() {

    /**
     * Set in onCreate, which runs before onViewCreated reads records.
     */
    lateinit var model: MarketModel
    /**
     * Stays null until the view exists, or if the layout has no R.id.list; Done then does nothing.
     */
    var dragLayout: DragLinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = MarketModel.create()
    }

    public override val layoutID: Int get() = R.layout.fragment_price_list_config

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dragLayout = view.findViewById(R.id.list)
        view.findViewById<ScrollView?>(R.id.scroll_view)?.let {
            it.setBackgroundColor(Skin.strongBG)
            // Registered with the drag layout so dragging can work inside the enclosing scroll
            // view.
            dragLayout?.setContainerScrollView(it)
        }

        val inflater = LayoutInflater.from(context)

        for (i in model.records) {
            // Inflated with no parent, so layout params are set here to full width and 50dp; an
            // inflated view that is not a PriceConfigRow is skipped.
            val lav = inflater.inflate(R.layout.row_price_config, null)
            (lav as? PriceConfigRow)?.let { row ->
                row.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50))
                row.record = i
                // The R.id.dragger child is the handle used to drag the row.
                dragLayout?.addDragView(row, row.findViewById(R.id.dragger))
            }
        }
    }

    public override fun leftBarButtons(): List<BarButtonDefinition> {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Cancel"))
        )
    }

    public override fun rightBarButtons(): List<BarButtonDefinition> {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Done"))
        )
    }

    public override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        super.onTapLeftBarButton(toolbar, index)
        finish()
    }

    public override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (dragLayout == null) {
            return
        }

        // Keyed by on-screen position so the saved order follows the dragged order
        val map = hashMapOf<Int, MarketModel.Record>()

        for (i in 0 until dragLayout!!.childCount) {
            val ch = dragLayout!!.getChildAt(i)
            (ch as PriceConfigRow).let { row ->
                row.record?.let {
                    // Rows with no record are dropped, and two rows with the same top would
                    // collapse into one entry.
                    map[row.top] = MarketModel.Record(it.currencyPairCode, row.isChecked)
                }
            }
        }

        val list = arrayListOf<MarketModel.Record>()

        // Ascending tops give top-to-bottom order; for example, tops 100, 0 and 50 are saved in
        // the order 0, 50, 100.
        for (i in map.keys.sorted()) {
            list.add(map[i]!!)
        }

        // A fresh model is built, so only the collected records are saved.
        val model = MarketModel()
        model.records = list

        model.save()

        // Posted after save so that any listener reading the stored model sees the new order.
        EventBus.getDefault().post(PriceListUpdatedEvent())

        finish()
    }

}
