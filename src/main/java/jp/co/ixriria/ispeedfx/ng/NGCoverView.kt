/*
 * A translucent black overlay, 70% opaque, that reports a touch-down to its listener, typically so
 * the owner can dismiss whatever it covers. Every constructor shares the same setup.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.foundation.extension.withAlpha

class NGCoverView : View {
    interface Listener {
        fun onTapCoverView(coverView: NGCoverView)
    }

    var listener:Listener? = null

    constructor(context: Context):super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr:Int):super(context, attrs, defStyleAttr) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr:Int, defStyleRes:Int):super(context, attrs, defStyleAttr, defStyleRes) {
        setup()
    }

    private fun setup() {
        setBackgroundColor(Color.BLACK.withAlpha(0.7f))
        // Only ACTION_DOWN is consumed and reported, so the listener fires once per gesture at
        // touch-down, even if the finger lifts elsewhere.
        setOnTouchListener { _, ev ->
            var handle = false
            if (ev.action == MotionEvent.ACTION_DOWN) {
                listener?.onTapCoverView(this)
                handle = true
            }
            handle
        }
    }
}
