package jp.co.ixriria.ispeedfx.alert

import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.messaging.RemoteMessage
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.service.AlertGoogleMessageService
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Job 4 with the app in front: a push shows the in-app banner. Its own class (its own JVM): the process lifecycle
 * that it starts stays in the JVM, and PushReceiveTest's app is in the background.
 */
@RunWith(RobolectricTestRunner::class)
class PushBannerTest {
    @After fun close() = AlertSupport.close()

    /** Firebase hands the data message to the app's messaging service. */
    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(AlertGoogleMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("stub@fcm.example").setData(mapOf(*data)).build())
    }

    @Test fun inFrontTheBannerShowsTheAlertAndItsTapOpensTheChart() {
        // Android creates the manifest's providers as the process starts (Robolectric does not): androidx.startup's
        // starts the process lifecycle, which tells the app that it is in front
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "jp.co.ixriria.ispeedfx.androidx-startup")
        val main = AlertSupport.start()
        receive("tkt" to "12", "bbt" to "1", "body" to "GBP/USD BID reached 1.21000")
        Boot.waitUntil { Boot.texts(main.window.decorView).contains("GBP/USD BID reached 1.21000") }
        Boot.tap(main.findViewById<TextView>(R.id.alertText).parent as android.view.View)
        Boot.waitUntil { AlertSupport.find<MultiChartRootFragment>(main) != null }
        assertEquals(12, ViewModelProviders.of(main).get(SingleChartModel::class.java).currencyPairCode)
    }
}
