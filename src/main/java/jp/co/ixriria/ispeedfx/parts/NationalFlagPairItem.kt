/*
 * Custom view that inflates the flag-pair layout into itself and shows the flags for a Symbol's
 * two names. setSymbol builds a drawable name from "flag_" plus each lowercased name and looks it
 * up at runtime. A name with no matching drawable gets id 0 and leaves that ImageView as it was.
 */
package jp.co.ixriria.ispeedfx.parts

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.Symbol

class NationalFlagPairItem : FrameLayout{

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()

    }



    private fun init() {
        // Attaches the inflated layout to this view, so national_flag1 and national_flag2 can be
        // found with findViewById later in setSymbol.
        LayoutInflater.from(context).inflate(R.layout.item_national_flag_pair, this, true)
    }


    fun setSymbol(symbol : Symbol){

        // Example: name1 "USD" gives the lookup name "flag_usd" in this app's drawable resources.
        val resourceId1 = context.resources.getIdentifier("flag_" + symbol.name1.lowercase(), "drawable", context.packageName)

        // getIdentifier returns 0 when no resource has that name, so the first image keeps
        // whatever it showed before.
        if (resourceId1 != 0) {
            // リソースが見つかった場合の処理
            findViewById<ImageView>(R.id.national_flag1).setImageBitmap(BitmapFactory.decodeResource(context.resources, resourceId1))
        }

        val resourceId2 = context.resources.getIdentifier("flag_" + symbol.name2.lowercase(), "drawable", context.packageName)

        // The second flag is handled the same way and independently, so one flag can update while
        // the other stays unchanged.
        if (resourceId2 != 0) {
            // リソースが見つかった場合の処理
            findViewById<ImageView>(R.id.national_flag2).setImageBitmap(BitmapFactory.decodeResource(context.resources, resourceId2))
        }

    }

}
