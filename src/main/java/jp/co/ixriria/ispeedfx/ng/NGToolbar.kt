/*
 * Turns an inflated layout into a navigation bar with three left buttons, two right buttons, and a
 * center area that shows a title, an image or a segmented control. All these child views are found
 * lazily by id, so they must exist in the layout before any of them is first used. Attaching to a
 * window wires button clicks and segment changes to one Listener and then applies skin colors.
 * Callers set up each button slot with setLeftBarButton or setRightBarButton and a BarButtonType,
 * and choose what the center shows with setTitle, setTitleImage or setSegmentedItems.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl

class NGToolbar : LinearLayout {

    companion object {
        /**
         * Minimum gap in milliseconds between accepted taps. The check is strictly greater than,
         * so a tap exactly 500 ms after the last accepted one is dropped.
         */
        const val TOOL_BUTTON_TAP_INTERVAL = 500L
    }

    /**
     * The tag passed to the tap callbacks is the slot key from leftButtons (0 to 2) or
     * rightButtons (0 to 1), not a view id.
     */
    interface Listener {
        fun onTapLeftBarButton(toolbar: NGToolbar, tag: Int)
        fun onTapRightBarButton(toolbar: NGToolbar, tag: Int)
        /**
         * Forwards SegmentedControl.selectedIndex as it is, so the index may be null.
         */
        fun onChangeSegment(toolbar: NGToolbar, newIndex: Int?)
    }

    /**
     * Picks how setBarButton shows a slot. TEXT and IMPORTANT_TEXT need a String as content, and
     * the three image types need an Int resource id; any other content makes the cast throw.
     */
    enum class BarButtonType {
        TEXT,
        TEXT_DISABLED,
        IMPORTANT_TEXT,
        IMAGE,
        CUSTOM_IMAGE,
        ORIGIN_IMAGE,
        BACK,
        NONE,
        GONE,
    }

    var listener: Listener? = null
    val leftButtons: Map<Int, NGButton> by lazy {
        mapOf(0 to findViewById(R.id.bar_button_left1),
              1 to findViewById(R.id.bar_button_left2),
              2 to findViewById(R.id.bar_button_left3))
    }
    val rightButtons: Map<Int, NGButton> by lazy {
        mapOf(0 to findViewById(R.id.bar_button_right1),
              1 to findViewById(R.id.bar_button_right2))
    }
    val segmentedControl: SegmentedControl by lazy { findViewById(R.id.title_segmented) }
    val titleLabel: TextView by lazy { findViewById(R.id.title) }
    val imageView: ImageView by lazy { findViewById(R.id.title_image) }

    /**
     * Time of the last accepted tap on any bar button. Left and right buttons share it, so a tap
     * on one side also blocks the other side for the interval.
     */
    private var toolButtonTappedTime: Long = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Each attach sets the click listeners again, replacing the old ones rather than adding more,
     * and also reapplies the skin.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        leftButtons.forEach { button ->
            button.value.setOnClickListener {
                // ボタンの連打を防ぐ
                val nowTime = System.currentTimeMillis()
                // Because the field starts at 0, the first tap always passes. Example: taps at
                // 1000 and 1400 ms give a gap of 400, which is not above 500, so the second tap is
                // ignored. An ignored tap does not reset the timestamp.
                if (nowTime - toolButtonTappedTime > NGToolbar.TOOL_BUTTON_TAP_INTERVAL) {
                    toolButtonTappedTime = nowTime
                    listener?.onTapLeftBarButton(this, button.key)
                }
            }
        }
        rightButtons.forEach { button ->
            button.value.setOnClickListener {
                // ボタンの連打を防ぐ
                val nowTime = System.currentTimeMillis()
                if (nowTime - toolButtonTappedTime > NGToolbar.TOOL_BUTTON_TAP_INTERVAL) {
                    toolButtonTappedTime = nowTime
                    listener?.onTapRightBarButton(this, button.key)
                }
            }
        }
        segmentedControl.enabledColor = ContextCompat.getColor(context, R.color.navigationBarTintColor)
        segmentedControl.setListener(object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                listener?.onChangeSegment(this@NGToolbar, segmented.selectedIndex)
            }
        })
        updateSkin()
    }

    /**
     * Takes the bar color from the App.instance context, which must be non-null. Buttons are
     * forced to a transparent background so only the bar color shows behind them.
     */
    fun updateSkin() {
        setBackgroundColor(ContextCompat.getColor(App.instance!!, R.color.navigationBarColor))
        getAllButtons().forEach {
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        segmentedControl.updateSkin()
    }

    /**
     * Returns the five buttons in order, left slots first and then right slots.
     */
    private fun getAllButtons(): List<NGButton> {
        val list = ArrayList<NGButton>()
        for (b in leftButtons) {
            list.add(b.value)
        }
        for (b in rightButtons) {
            list.add(b.value)
        }
        return list
    }

    /**
     * The first steps reset image id, background, text color and back flag. Without them, a slot
     * reused with a new type would keep values from its old type. A disabled slot gets a fixed
     * gray text color.
     */
    private fun setBarButton(index: Int, barButton: NGButton, type: BarButtonType,
                             content: Any?, enable: Boolean) {
        barButton.imageID = 0
        barButton.setBackgroundColor(Color.TRANSPARENT)
        barButton.baseTextColor = if (enable) Skin.toolbarTint else Color.rgb(0x50, 0x50, 0x50)
        barButton.isBack = false
        when (type) {
            BarButtonType.TEXT -> {
                barButton.setVisibility(View.VISIBLE)
                barButton.setText(content as String)
            }
            BarButtonType.BACK -> {
                barButton.setVisibility(View.VISIBLE)
                barButton.setText(resources.getString(R.string.back))
                barButton.isBack = true
            }
            BarButtonType.IMPORTANT_TEXT -> {
                barButton.setVisibility(View.VISIBLE)
                barButton.setText(content as String)
                // Overrides the color chosen above with the skin color, even when enable is false.
                barButton.baseTextColor = getSkinColor("ImportantButtonBackgroundColor")
            }
            // The three image types differ only in customImage, colorFilterEnable and
            // imageSizeMode. The text is cleared so only the image shows.
            BarButtonType.IMAGE -> {
                barButton.imageID = content as Int
                barButton.setVisibility(View.VISIBLE)
                barButton.setText("")
                barButton.customImage = false
                barButton.colorFilterEnable = true
                barButton.imageSizeMode = 1
            }
            BarButtonType.CUSTOM_IMAGE -> {
                barButton.imageID = content as Int
                barButton.setVisibility(View.VISIBLE)
                barButton.setText("")
                barButton.customImage = true
                barButton.colorFilterEnable = true
                barButton.imageSizeMode = 1
            }
            BarButtonType.ORIGIN_IMAGE -> {
                barButton.imageID = content as Int
                barButton.setVisibility(View.VISIBLE)
                barButton.setText("")
                barButton.customImage = false
                barButton.colorFilterEnable = false
                barButton.imageSizeMode = 2
            }
            BarButtonType.GONE -> {
                barButton.setVisibility(View.GONE)
            }
            // Slot 0 becomes INVISIBLE and keeps its space, while other slots become GONE and
            // collapse. Their text is left unchanged.
            BarButtonType.TEXT_DISABLED,
            BarButtonType.NONE -> {
                barButton.setVisibility(if (index == 0) View.INVISIBLE else View.GONE)
            }
        }
        // Runs for every type, including hidden slots.
        barButton.setEnabled(enable)

        // 両隣のボタンと一定の幅をとるようなpaddingにする
        barButton.setPadding(1.dpToPx(), barButton.getPaddingTop(), 1.dpToPx(),
                             barButton.getPaddingBottom())
    }

    /**
     * An index outside 0 to 2 is ignored without error; setRightBarButton does the same outside 0
     * to 1.
     */
    fun setLeftBarButton(index: Int, type: BarButtonType, content: Any? = null, enable: Boolean = true) {
        val barButton = leftButtons[index] ?: return
        setBarButton(index, barButton, type, content, enable)
    }

    fun setRightBarButton(index: Int, type: BarButtonType, content: Any? = null, enable: Boolean = true) {
        val barButton = rightButtons[index] ?: return
        setBarButton(index, barButton, type, content, enable)
    }

    /**
     * Does not touch imageView, so a title image set earlier stays visible.
     */
    fun hideTitle() {
        setTitle(null)
        setSegmentedItems(null)
    }

    fun setTitle(title: String?) {
        if (title != null) {
            titleLabel.text = title
            titleLabel.visibility = View.VISIBLE
        } else {
            titleLabel.text = ""
            // INVISIBLE keeps the label's layout space, unlike the segmented control, which
            // collapses.
            titleLabel.visibility = View.INVISIBLE
        }
    }

    /**
     * None of the other methods here hide imageView again.
     */
    fun setTitleImage(id: Int) {
        titleLabel.visibility = View.INVISIBLE
        segmentedControl.visibility = View.INVISIBLE
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(id)
    }

    fun setSegmentedItems(items: List<Any>?) {
        if (items != null) {
            segmentedControl.setItems(items)
            segmentedControl.visibility = View.VISIBLE
        } else {
            segmentedControl.setItems(listOf())
            // The control is emptied as well as hidden, so no old segments stay behind.
            segmentedControl.visibility = View.GONE
        }
    }
}
