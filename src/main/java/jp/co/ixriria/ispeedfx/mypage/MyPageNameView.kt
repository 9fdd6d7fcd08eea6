/*
 * A label view for one page name. Each constructor inflates the mypage_name layout into this
 * LinearLayout and keeps its name TextView and its bar view. Setting pageSelected recolors the bar
 * and the text. The name property reads and writes the label text. After the normal drawing,
 * onDraw strokes two yellow diagonal lines across the whole view.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R

class MyPageNameView : LinearLayout {

    var nameLabel: TextView? = null
    var selectedBar: View? = null

    /**
     * These colors are resolved once, when the view is constructed, from color resources. A
     * resource or theme change made after that reaches this view only when a new view is created.
     */
    private var pageSelectedBarColor = ContextCompat.getColor(context, R.color.MyPageNameActiveUnderbarColor)
    private var pageSelectedTextColor = ContextCompat.getColor(context, R.color.MyPageNameActiveTextColor)
    private var pageTextColor = ContextCompat.getColor(context, R.color.MyPageNameInactiveTextColor)

    /**
     * The setter recolors at once. True paints the bar with the active underbar color and the text
     * with the active text color. False makes the bar transparent and uses the inactive text
     * color. The default false never runs the setter, so until the first assignment the views keep
     * the colors the layout gives them.
     */
    var pageSelected: Boolean = false
        set(newValue) {
            field = newValue
            if (newValue) {
                // ONにする
                selectedBar?.setBackgroundColor(pageSelectedBarColor)
                nameLabel?.setTextColor(pageSelectedTextColor)
            } else {
                selectedBar?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                nameLabel?.setTextColor(pageTextColor)
            }
        }

    constructor(context: Context?) : super(context) {
        // attachToRoot is true, so the inflated views become children of this view and
        // findViewById can reach them. If an id is absent, the field stays null, and the ?. calls
        // in the setters then do nothing.
        LayoutInflater.from(getContext()).inflate(R.layout.mypage_name, this, true)
        nameLabel = findViewById(R.id.name)
        selectedBar = findViewById(R.id.selected_bar)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.mypage_name, this, true)
        nameLabel = findViewById(R.id.name)
        selectedBar = findViewById(R.id.selected_bar)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.mypage_name, this, true)
        nameLabel = findViewById(R.id.name)
        selectedBar = findViewById(R.id.selected_bar)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // ×を描く
        val line = Paint()
        line.color = Color.YELLOW
        line.style = Paint.Style.STROKE
        // The lines run corner to corner over the current width and height: top-left to
        // bottom-right, then bottom-left to top-right.
        canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), line)
        canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, line)
    }

    var name: String
        get() {
            // When nameLabel is null, nameLabel?.text is null and toString() on it gives the
            // four-letter text "null", not an empty string.
            return nameLabel?.text.toString()
        }
        set(newValue) {
            nameLabel?.text = newValue
        }
}
