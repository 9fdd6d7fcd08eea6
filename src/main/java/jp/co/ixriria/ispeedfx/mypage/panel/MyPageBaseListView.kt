/*
 * Provides a base for list panels: a header strip holding a title and an optional detail button,
 * with the height below it split into equal rows that subclasses fill in. start() runs
 * refreshItemTitle(), which creates the label and button once, keeps them in fields and only
 * updates their text on later calls. onAttachedToWindow() runs reloadRows(), which removes any
 * no-results message and then, in a posted task, passes each row's rectangle to onSetupRow().
 * showNoResults() puts a tagged message in the second row's area, and the next reloadRows() or
 * showNoResults() removes it.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.pxToDpFloat
import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * Tag used to find the single no-results TextView, so that showing it again or reloading rows
 * removes the earlier one first.
 */
internal const val NO_RESULTS_VIEW_TAG = "no_results"

abstract class MyPageBaseListView: MyPageItemView {

//region variable

    protected var titleLabel: TextView? = null
    /**
     * Created only when detailLinkTitle is non-null, then reused; once created it stays even if
     * the title later becomes null.
     */
    protected var detailButton: Button? = null

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

//endregion

//region Constructor

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

//endregion

//region Property

    open val panelHeaderHeight: Int get() = 30.dpToPx()

//endregion

//region Life Cycle

    override fun start() {
        super.start()
        refreshItemTitle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reloadRows()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Called once per row index from reloadRows() with that row's rectangle in this view's
     * coordinates.
     */
    open fun onSetupRow(index: Int, rowRect: Rect) {

    }

    open fun onSelectRow(index: Int) {

    }

//endregion

//region Abstraction

    abstract val itemTitle: String
    abstract val detailLinkTitle: String?
    abstract val rowCount: Int

    open fun onSelectDetail() {

    }

//endregion

//region Utility

    abstract fun needCurrencyPairFilter(): Boolean

    /**
     * Rows share the height left under the header minus 2dp equally, using integer division. At
     * density 1 with height 332, header 30 and rowCount 3: rowHeight = (332-30-2)/3 = 100, so row
     * 1 spans 130..230. Any remainder pixels stay unused at the bottom.
     */
    protected fun getRowRect(index: Int): Rect {
        val panelHeaderHeight = this.panelHeaderHeight
        val rowHeight = (height - panelHeaderHeight - 2.dpToPx()) / rowCount
        return Rect(0, panelHeaderHeight + (index * rowHeight), width, panelHeaderHeight + ((index + 1) * rowHeight))
    }

    fun reloadRows() {
        this.findViewWithTag<View>(NO_RESULTS_VIEW_TAG)?.removeFromParent()
        // The loop runs in a later main-loop message, so row rectangles come from the width and
        // height at that point rather than during attach.
        Handler().post {
            (0 until this.rowCount).forEach {
                val rowRect = getRowRect(it)
                onSetupRow(it, rowRect)
            }
        }
    }

    fun showNoResults() {
        this.findViewWithTag<View>(NO_RESULTS_VIEW_TAG)?.removeFromParent()
        val textView = TextView(context)
        textView.text = getLocalized("MSG_1107")
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Skin.light)
        textView.tag = NO_RESULTS_VIEW_TAG
        // The message takes the top and height of the second row slot, index 1.
        val rowRect = getRowRect(1)
        this.addView(textView)
        textView.getFrameLayoutParams()?.apply {
            this.topMargin = rowRect.top
            this.height = rowRect.height()
        }
    }

    fun refreshItemTitle() {
        var titleLabel = this.titleLabel
        val panelHeaderHeight = this.panelHeaderHeight
        // Padding is applied again on every call, so it is 3dp on each side whatever was set
        // before.
        this.setPadding(3.dpToPx(), 3.dpToPx(), 3.dpToPx(), 3.dpToPx())
        if (titleLabel == null) {
            titleLabel = TextView(context)
            this.addView(titleLabel)
            titleLabel.setTextColor(Skin.basic)
            titleLabel.gravity = Gravity.CENTER_VERTICAL
            // Text size is 40% of the header height in dp, e.g. 12 for a 30dp header.
            titleLabel.textSize = panelHeaderHeight.pxToDpFloat() * 0.4f
            titleLabel.setPadding(20.dpToPx(), 0, 0, 0)
            // Width and height are only set when addView() gave FrameLayout.LayoutParams;
            // otherwise the label keeps its default params.
            titleLabel.layoutParams?.let {
                (it as? FrameLayout.LayoutParams)?.apply {
                    this.width = ViewGroup.LayoutParams.MATCH_PARENT
                    this.height = panelHeaderHeight
                    titleLabel.layoutParams = this
                }
            }

            this.titleLabel = titleLabel
        }
        var itemTitle = this.itemTitle
        // The title gets a " ： name" suffix only when the filter is needed, a currency pair code
        // is set and symbol() resolves it.
        if (needCurrencyPairFilter()) {
            this.currencyPairCode?.let {
                symbol(it)?.let {
                    itemTitle += " ： ${it.name}"
                }
            }
        }
        titleLabel.text = itemTitle
        this.detailLinkTitle?.let {
            var detailButton = this.detailButton
            if (detailButton == null) {
                detailButton = Button(context)
                detailButton.setBackgroundColor(Color.TRANSPARENT)
                detailButton.setTextColor(Skin.basic)
                detailButton.textSize = panelHeaderHeight.pxToDpFloat() * 0.4f
                detailButton.isAllCaps = false
                detailButton.setPadding(0, 0, 0, 0)
                // Clicks are ignored while the panel is being edited.
                detailButton.setOnClickListener { view ->
                    if (this.isPanelEditing) {
                        return@setOnClickListener
                    }
                    this.onSelectDetail()
                }
                this.addView(detailButton)
                detailButton.layoutParams?.let {
                    (it as? FrameLayout.LayoutParams)?.apply {
                        this.width = 60.dpToPx()
                        this.height = panelHeaderHeight
                        this.gravity = Gravity.RIGHT
                        detailButton.layoutParams = this
                    }
                }

                this.detailButton = detailButton
            }
            detailButton.text = it
        }

        // The label and button were added after the cover view, so it is raised again to stay on
        // top of them.
        this.coverView?.bringToFront()
        this.coverView?.parent?.requestLayout()
    }

//endregion

}
