/*
 * Shows a lock button whose image reflects the order-lock state and reports taps to
 * orderRowListener through onTapStreamingOrderLock.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App

class OrderStreamingOrderLockRow : OrderRow{
    var streamingOrderLockButtonArea : LinearLayout? = null
    var streamingOrderLockButton : ImageView? = null

    /**
     * Setting this redraws the button. onInitRow draws the first image from App.isOrderLocked
     * instead, so this default of true need not match the image until the property is set.
     */
    var isOrderLockImage: Boolean = true
        set(value) {
            field = value
            imageSet(isOrderLockImage)
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        streamingOrderLockButtonArea = findViewById(R.id.streaming_order_lock_button_area)
        streamingOrderLockButton = findViewById(R.id.streaming_order_lock_button)


        imageSet(App.isOrderLocked)


        // The tap itself never changes the image; the image changes only when isOrderLockImage is
        // set or imageSet is called.
        streamingOrderLockButton?.setOnClickListener(){
            orderRowListener?.onTapStreamingOrderLock(this)
        }
    }

    /**
     * This does nothing before onInitRow has found the button, because the button reference is
     * still null then.
     */
    fun imageSet(isLock : Boolean){
        if(isLock){
            streamingOrderLockButton?.setImageResource(R.drawable.order_lock_on)
        }else{
            streamingOrderLockButton?.setImageResource(R.drawable.order_lock_off)
        }
    }
}
