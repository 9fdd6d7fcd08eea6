/*
 * Shows up to four command buttons, found by id in the view's own layout. Each time the view is
 * attached to a window, it asks the Listener for the command count and each label. It shows only
 * buttons that have a label and an index below the count. Each button's tag holds its index, which
 * onClick passes back to onSelectCommand.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin

class NGListCommandView : LinearLayout, View.OnClickListener {
    interface Listener {
        fun getNumberOfCommands(): Int
        fun getCommandText(index: Int): String?

        fun onSelectCommand(index: Int)
    }

    /**
     * The setter is renamed on the JVM because setListener below would otherwise clash with the
     * generated one.
     */
    @set:JvmName("setListenerValue")
    var listener: Listener? = null

    /**
     * Both accessors are renamed for the same reason, to avoid a clash with getType and setType
     * below.
     */
    @get:JvmName("getTypeValue") @set:JvmName("setTypeValue")
    var type: Int = 0

    fun setListener(listener: Listener?) { this.listener = listener }
    fun getType(): Int = type
    fun setType(type: Int) { this.type = type }

    var buttons: MutableMap<Int, Button> = mutableMapOf()

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The map is rebuilt on every attach, so a re-attached view picks up fresh labels from the
        // listener.
        buttons.clear()
        buttons[0] = findViewById(R.id.button1)
        buttons[1] = findViewById(R.id.button2)
        buttons[2] = findViewById(R.id.button3)
        buttons[3] = findViewById(R.id.button4)

        val length = listener?.getNumberOfCommands() ?: 0
        for ((tag, button) in buttons) {
            button.tag = tag
            val text = listener?.getCommandText(tag)
            button.text = text
            // With a count of 2 and labels for all four, buttons 2 and 3 turn INVISIBLE, which
            // keeps their layout space.
            button.visibility = if (text == null || length <= tag) View.INVISIBLE else View.VISIBLE
            button.setOnClickListener(this)
        }

        updateSkin()
    }

    fun updateSkin() {
        setBackgroundColor(Skin.strongBG)
    }

    override fun onClick(v: View?) {
        // Relies on the tag set in onAttachedToWindow; the cast throws if v is null or has no Int
        // tag.
        val index = v?.tag as Int
        listener?.onSelectCommand(index)
    }
}
