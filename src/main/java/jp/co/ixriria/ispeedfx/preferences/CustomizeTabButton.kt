/*
 * A LinearLayout tab button that inflates R.layout.tabbutton into itself, keeps the tab's image
 * and title views, and draws a thin gray border. Each constructor does the same inflation, so both
 * views are looked up however the view is created. Callers fill the button with set and recolor it
 * with updateSkin, which reads named skin colors.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.setSkinTextColor

class CustomizeTabButton : LinearLayout {
    /**
     * Kept as a field so onDraw reuses one Paint instead of allocating one on every frame.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var imageView: ImageView? = null
    var titleLabel: TextView? = null
    var originalPosition = Point()

    constructor(context: Context?) : super(context) {
        // With this as the root, the layout's children are attached to this button, and the
        // returned view is the button itself, so findViewById searches the new children.
        View.inflate(getContext(), R.layout.tabbutton, this).run {
            imageView = this.findViewById(R.id.tab_image)
            titleLabel = this.findViewById(R.id.tab_title)
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(getContext(), R.layout.tabbutton, this).run {
            imageView = this.findViewById(R.id.tab_image)
            titleLabel = this.findViewById(R.id.tab_title)
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(getContext(), R.layout.tabbutton, this).run {
            imageView = this.findViewById(R.id.tab_image)
            titleLabel = this.findViewById(R.id.tab_title)
        }
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        View.inflate(getContext(), R.layout.tabbutton, this).run {
            imageView = this.findViewById(R.id.tab_image)
            titleLabel = this.findViewById(R.id.tab_title)
        }
    }

    /**
     * The title color and background are both taken from the current skin by name.
     */
    fun updateSkin() {
        titleLabel?.let {
            it.setSkinTextColor("TabBarTitleColor")
        }
        setBackgroundColor(getSkinColor("NavigationBarColor"))
    }

    fun set(title: String, imageResourceID: Int) {
        imageView?.setImageResource(imageResourceID)
        titleLabel?.text = title
    }

    // Draws a gray border around the button
    override fun onDraw(canvas: Canvas) {
        // A ViewGroup skips onDraw unless it draws something, such as a background. The color set
        // in updateSkin is one way that happens.
        super.onDraw(canvas)
        paint.color = Color.GRAY
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE
        // The 2px stroke is centered on the path, so insetting by 1 keeps it inside the view: at
        // width 100 the right edge at 99 covers 98 to 100.
        canvas.drawRect(Rect(1, 1, width - 1, height - 1), paint)
    }
}
