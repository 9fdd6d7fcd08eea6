package jp.co.ixriria.ispeedfx.alert

import android.widget.Button
import android.widget.ToggleButton
import android.view.ViewGroup
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RateAlertTest {
    @After fun close() = AlertSupport.close()

    @Test fun probe() {
        val main = AlertSupport.start()
        Commander.runCommand("open alertSetting", main)
        val relay = AlertSupport.next(main)
        Boot.waitUntil { AlertSupport.find<AlertSettingFragment>(relay)?.view != null }
        val setting = AlertSupport.find<AlertSettingFragment>(relay)!!
        setting.requireView().findViewById<Button>(androidx.appcompat.R.id.add).performClick()
        Boot.waitUntil { AlertSupport.find<SymbolSelectDialog>(relay)?.dialog?.isShowing == true }
        val box = AlertSupport.find<SymbolSelectDialog>(relay)!!.dialog!!.findViewById<ViewGroup>(jp.co.welvevik.ispeed_fx.R.id.content)
        println("SYMS " + (0 until box.childCount).map { (box.getChildAt(it) as ToggleButton).text })
        box.getChildAt(0).performClick()
        val edit = AlertSupport.next(relay)
        Boot.waitUntil { AlertSupport.find<AlertEditFragment>(edit)?.price != null }
        AlertSupport.idle(2.0)
        println("EDIT " + Boot.texts(edit.window.decorView))
    }
}
