/*
 * Lays out visible children in a grid of equal-width columns, filling rows left to right and top
 * to bottom, with the column count set by the widest child. onMeasure first measures each child at
 * its own size to find the widest and tallest, derives numInRow, then measures every child again
 * to exactly its column width and the shared itemHeight. onLayout reuses numInRow, itemHeight,
 * padding and those measured sizes, so it depends on a prior onMeasure. GONE children take no
 * cell.
 */
package jp.co.ixriria.ispeedfx.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import jp.co.welvevik.ispeed_fx.R

private const val TAG = "WrapBoxLayout"

/**
 * Wrap box layout
 *
 * XML parameters:
 *
 * app:padding: set the horizontal/vertical margins between items
 *
 **/
class WrapBoxLayout : ViewGroup {
    @Suppress("unused")
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?,defStyle: Int) :
            super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.WrapBoxLayout, defStyle, 0
        )

        // index 0 of the WrapBoxLayout styleable is the padding attribute
        padding = typedArray
            .getDimensionPixelSize(0, 0)
        typedArray.recycle()
    }

    /**
     * Gap between columns and between rows; it is also added once to the measured height.
     */
    private var padding: Int = 0
    /**
     * Column count set in onMeasure and read by onLayout and calculateItemLeft; it stays zero
     * until a measure finds a visible child with nonzero width.
     */
    private var numInRow: Int = 0
    private var itemHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val childCount = childCount
        if (childCount == 0) {
            // if no child exists, nothing to do, return immediately.
            setMeasuredDimension(widthSize, if (heightMode == MeasureSpec.EXACTLY) heightSize else 0)
            return
        }

        itemHeight = 0

        var maxItemWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                // nothing to show, skip the view.
                continue
            }

            val lp = child.layoutParams

            // First pass measures each child at its own size: unbounded for WRAP_CONTENT and exact
            // for a fixed pixel size. MATCH_PARENT in either direction throws
            // IllegalArgumentException.
            @Suppress("SpellCheckingInspection")
            child.measure(
                when (lp.width) {
                    ViewGroup.LayoutParams.WRAP_CONTENT ->
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    ViewGroup.LayoutParams.MATCH_PARENT -> {
                        throw IllegalArgumentException()
                    }
                    else -> {
                        MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    }
                },
                when (lp.height) {
                    ViewGroup.LayoutParams.WRAP_CONTENT ->
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    ViewGroup.LayoutParams.MATCH_PARENT -> {
                        throw IllegalArgumentException()
                    }
                    else -> {
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    }
                }
            )

            if (maxItemWidth < child.measuredWidth) {
                maxItemWidth = child.measuredWidth
            }

            if (itemHeight < child.measuredHeight) {
                itemHeight = child.measuredHeight
            }
        }

        if (maxItemWidth == 0) {
            // no view to show, we can just return
            setMeasuredDimension(widthSize, if (heightMode == MeasureSpec.EXACTLY) heightSize else 0)
            return
        }

        // Columns that fit with a gap before each one: width 1000, padding 10 and widest child 200
        // give 990 / 210 = 4. A child wider than the layout still gets one column.
        numInRow = (widthSize - padding) / (maxItemWidth + padding)
        if (numInRow == 0) {
            numInRow = 1
        }

        // Counts visible children only, so GONE children leave no empty cell.
        @Suppress("NAME_SHADOWING")
        var numInRow = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                // nothing to show, skip the view.
                continue
            }

            // With 4 columns in 1000 px and padding 10, column 1 spans 252 to 495, which is 243 px
            // wide.
            val myCol = numInRow % this.numInRow
            val myLeft = calculateItemLeft(widthSize, myCol)
            val myRight = calculateItemLeft(widthSize, myCol + 1) - padding
            val myWidth = myRight - myLeft

            // Second pass forces every child to its column width and the shared height, so the
            // measuredWidth used in onLayout matches the column.
            child.measure(
                MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
            )

            // move to next item
            numInRow++
        }

        var numRow = numInRow / this.numInRow
        if (numInRow % this.numInRow > 0) {
            numRow++
        }

        @Suppress("UnnecessaryVariable")
        val myHeight = padding + numRow * (itemHeight + padding)
        setMeasuredDimension(widthSize, myHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // numInRow is zero only before a measure has found a visible child, so there is no grid to
        // place yet.
        if (numInRow == 0) {
            // no more layout needed
            return
        }
        val layoutWidth = right - left

        var numInRow = 0
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child == null || child.visibility == View.GONE) {
                // nothing to show, skip the view.
                continue
            }

            val myCol = numInRow % this.numInRow
            val myRow = numInRow / this.numInRow

            // move to next item
            numInRow++


            val myLeft = calculateItemLeft(layoutWidth, myCol)
            val myRight = myLeft + child.measuredWidth
            val myTop = myRow * (itemHeight + padding)
            val myBottom = myTop + child.measuredHeight

            child.layout(myLeft, myTop, myRight, myBottom)
        }
    }

    /**
     * Splits the width plus one padding evenly so the last column ends at the right edge: (1000 +
     * 10) * 4 / 4 = 1010, minus padding, gives 1000.
     */
    private fun calculateItemLeft(layoutWidth: Int, col: Int): Int {
        return (layoutWidth + padding) * col / numInRow
    }
}
