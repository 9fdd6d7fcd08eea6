/*
 * Tab button made of an icon, a title and an optional badge, inflated from a layout. Its colors
 * follow three states: disabled, highlighted when selected or pressed, and normal. Touch handling
 * tracks the pressed state and reports a release on an enabled button to its Listener. Changing
 * the selected or pressed state repaints through updateSkin, but changing isEnabled alone does
 * not, which is why NGTabBar calls updateSkin after setting it.
 */
package jp.co.ixriria.ispeedfx.ng.tabbar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParams

class NGTabBarButton : LinearLayout {

    var listener: Listener? = null
    var imageView: ImageView? = null
    var titleLabel: TextView? = null
    var targetLabel: TextView? = null

    /**
     * Backing field for isTouching; it is true only while an enabled button is held down.
     */
    private var _isTouching = false

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    var isTouching: Boolean
        get() = this._isTouching
        set(value) {
            // A disabled button never shows the pressed highlight.
            this._isTouching = value && this.isEnabled
            this.updateSkin()
        }

    // メニューバーの名称をタッチした時などに呼ばれる
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // isTouchが変更されたときの処理
                this.isTouching = true
                // Consuming DOWN is what lets this view receive the matching UP or CANCEL.
                return true
            }

            MotionEvent.ACTION_UP -> {
                this.isTouching = false
                if (this.isEnabled) {
                    // Fires on any UP after a DOWN, with no check of where the finger was lifted.
                    this.listener?.onTapTabBarButton(this)
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                this.isTouching = false
                return true
            }

            else -> {
                // Moves and other actions fall through to the default handling.
                return super.onTouchEvent(event)
            }
        }
    }

    private fun setup() {
        // Inflates the layout into this button, so the children are found under it.
        val view: View = View.inflate(this.context, R.layout.tabbutton, this)
        this.imageView = view.findViewById(R.id.tab_image)
        this.titleLabel = view.findViewById(R.id.tab_title)
        this.targetLabel = view.findViewById(R.id.target)
        // The badge stays hidden until setTarget gets a title.
        this.targetLabel?.visibility = View.INVISIBLE
    }

    fun set(title: String, imageResourceID: Int) {
        this.imageView?.setImageResource(imageResourceID)
        this.titleLabel?.text = title
    }

    fun setTarget(title: String?, fgColor: Int = 0, bgColor: Int = 0, big: Boolean = false) {
        if (title != null) {
            val label = this.targetLabel
            if (label != null) {
                label.visibility = View.VISIBLE
                label.text = title
                label.setTextColor(fgColor)
                label.setBackgroundColor(bgColor)

                // Edits the existing params in place. The big variant fills the height with 13 dp
                // text and 2 dp margins on every side except the bottom. The small variant is a 10
                // dp strip with 7 dp text and no margins.
                val layoutParams = label.getFrameLayoutParams()
                if (layoutParams != null) {
                    if (big) {
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                        layoutParams.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), 0)
                    } else {
                        layoutParams.height = dpToPx(10)
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7f)
                        layoutParams.setMargins(0, 0, 0, 0)
                    }
                }
            }
        } else {
            targetLabel?.visibility = View.INVISIBLE
        }
    }

    fun updateSkin() {
        // 選択状態に応じてテキストカラーと画像の色を変更する
        if (this.isEnabled) {
            // Pressing gives the same highlight as selection, so feedback shows even on the
            // current tab.
            if (this.isTabSelected || this.isTouching) {
                val color_res_Id = R.color.TabBarSelectedColor
                val color = ContextCompat.getColor(this.context, color_res_Id)

                this.titleLabel?.setTextColor(color)
                this.imageView?.setColorFilter(color)
            } else {
                val color_res_Id = R.color.TabBarTitleColor
                this.titleLabel?.setTextColor(ContextCompat.getColor(this.context, color_res_Id))
                // Filter color 0 is fully transparent, so the icon keeps its own colors.
                this.imageView?.setColorFilter(0)
            }
        } else {
            val color_res_Id = R.color.TabBarDisabledColor
            val color = ContextCompat.getColor(this.context, color_res_Id)

            this.titleLabel?.setTextColor(color)
            this.imageView?.setColorFilter(color)
        }
    }

    private var _isTabSelected: Boolean = false
    /**
     * Setting this repaints at once, which setSelectedTab and setupTabs rely on.
     */
    var isTabSelected : Boolean
        get() = this._isTabSelected
        set(value) {
            this._isTabSelected = value
            this.updateSkin()
        }

    interface Listener {
        fun onTapTabBarButton(button: NGTabBarButton)
    }
}
