/*
 * Shows a one-by-one My Page shortcut panel that draws its title and runs a given action when
 * tapped. Item holds the title, image, tracking key and availability flags. The view draws the
 * title centred in its full bounds. A click listener is set when the view is attached to the
 * window. Editing mode turns clickability off, so shortcuts do not fire while panels are being
 * arranged.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView

class MyPageShortcutV2View : MyPageItemView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shortcut descriptor built from caller-supplied values. When left out, the tracking key is
     * empty, titleStringID is 0, member-only is false and visitors are allowed.
     */
    class Item(val itemTitle: String, private val imageID: Int,
               val action: () -> Unit,
               private val itemSiteCatalyst: String = "",
               val titleStringID: Int = 0,
               val itemMemberLoginOnly: Boolean = false,
               val visitor: Boolean = true) : MyPageItem() {

        override val title: String
            get() = itemTitle

        override fun imageID(): Int {
            return imageID
        }

        override fun titleStringID(): Int {
            return titleStringID
        }

        override val siteCatalyst: String
            get() = itemSiteCatalyst

        override val memberLoginOnly: Boolean
            get() = itemMemberLoginOnly

        override val visitorAvailable: Boolean
            get() = visitor

        // Shortcuts never require login, whatever flags are passed to the constructor.
        override val loginOnly: Boolean
            get() = false

        override val gxSize: Int
            get() = 1

        override val gySize: Int
            get() = 1

        override val layoutID: Int
            get() = R.layout.mypage_item_shortcut_v2
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = Rect()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing beyond the base drawing happens unless the bound item is a shortcut Item.
        val itemView = item as? Item ?: return
        val title = itemView.getTitle(context)
        rect.left = 0
        rect.top = 0
        rect.right = width
        rect.bottom = height
        paint.color = Skin.basic
        // The text size is 0.3 of the view height, for example 36 px for a 120 px tall panel.
        paint.textSize = rect.height() / 2F * 0.6F
        canvas.drawTextInRect(title, rect, CanvasTextAlignment.CENTER_MIDDLE, paint)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isClickable = true
        // The action is looked up on each click, so it follows whatever item is bound at the time
        // of the tap.
        setOnClickListener {
            val itemView = item as Item
            itemView.action()
        }
    }

    /**
     * Called when the panel editing state changes. Clicks are disabled while isPanelEditing is
     * true and enabled again when it is false.
     */
    override fun changeEditing() {
        isClickable = !isPanelEditing
    }
}
