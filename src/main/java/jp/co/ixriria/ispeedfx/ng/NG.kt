package jp.co.ixriria.ispeedfx.ng

import android.os.Build
import android.widget.Toast
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def

object NG {
    /**
     * Tab tags run 100 to 106, and the menu tab uses 199.
     */
    val TAB_TAG_MYPAGE = 100
    val TAB_TAG_MARKET = 101
    val TAB_TAG_CHART = 102
    val TAB_TAG_ORDER = 103
    val TAB_TAG_INQUIRY = 104
    val TAB_TAG_ACCOUNT = 105
    val TAB_TAG_TR_CHART = 106
    val TAB_TAG_MENU = 199

    /**
     * Read once, when the object is first used.
     */
    val API_LEVEL = Build.VERSION.SDK_INT

    // Upper priority with order <
    val REALTIME_INTERVAL_VALUE = 1000       // Realtime interval(packet number)
    val ONE_HALF_INTERVAL_VALUE = 999        // One half interval(packet number)
    val HIGH_SPEED_INTERVAL_VALUE_BORDER = 990   // Borderline of High spped interval
    val DEMO_ENABLE_INTERVAL_VALUE_BORDER = 5    // Borderline of Demonstration enable
    val VISITOR_ENABLE_INTERVAL_VALUE_BORDER = 1 // Borderline of Visitor enable

    val SINGLE_CHART_PERSISTENT_NAME = "single"
    val ASSPEED_CHART_PERSISTENT_NAME = "assped_chart"
    val KEY_PAIR_PERSISTENT_NAME = "tfa_key_pair"

    val COLORS = Def.PRICE_COLORS

    /**
     * Uses the application context, so no Activity is needed, but Toast still has to be shown from
     * a thread with a Looper.
     */
    fun toast(msg:String, duration:Int = Toast.LENGTH_SHORT) {
        Toast.makeText(App.context, msg, duration).show()
    }
}
