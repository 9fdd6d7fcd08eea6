package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode

class OrderExecutionConditionRow: OrderRow {
    /**
     * Every constructor sets borderColor to 0, so all three creation paths match.
     */
    constructor(context: Context) : super(context) { borderColor = 0 }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { borderColor = 0 }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { borderColor = 0 }

    /**
     * Parallel to the segment order: segment i stands for items[i]. It stays empty until one of
     * the setupFor methods is called.
     */
    private var items = listOf<ExecutionConditionCode>()
    lateinit var segmented: SegmentedControl

    override fun onInitRow() {
        super.onInitRow()

        this.titleLabel?.apply {
            text = "OrderType".getLocalized()
        }

        this.segmented = findViewById(R.id.segmented)
        this.segmented.setListener(object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                this@OrderExecutionConditionRow.orderRowListener?.onChangeExecutionCondition(row = this@OrderExecutionConditionRow)
            }
        })
    }

    /**
     * Must run after onInitRow, because segmented is lateinit and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    fun setupForOpen() {
        this.items = listOf(ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP)
        this.segmented.setItems(this.items.map { it.labelString })
    }

    fun setupForClose() {
        this.items = listOf(ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL)
        this.segmented.setItems(this.items.map { it.labelString })
    }

    fun setupForOCOClose() {
        this.items = listOf(ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL)
        this.segmented.setItems(this.items.map { it.labelString })
    }

    /**
     * No selection reads as index 0. An index outside items, including any index while items is
     * empty, gives null.
     */
    var executionCondition: ExecutionConditionCode?
        get() = this.items.getOrNull(this.segmented.selectedIndex ?: 0)
        set(value) {
            // indexOf gives -1 for null or a code not offered. For example, after
            // setupForOCOClose, setting LIMIT passes -1.
            this.segmented.selectedIndex = this.items.indexOf(value)
        }
}
