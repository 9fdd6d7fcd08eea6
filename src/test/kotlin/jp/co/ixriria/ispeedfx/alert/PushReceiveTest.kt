/*
 * Robolectric tests for push handling: each push is a Firebase data map handed straight to a fresh
 * messaging service, and the outcome is read as a posted notification, a started activity or the
 * screen a tap opens. `tap` replays a notification's saved intent on a newly launched
 * `MainActivity`, and the tests then wait for the chart, inquiry, login, notice, calendar or news
 * screen that the push's fields lead to. In rate pushes `tkt` is checked as the pair code, and
 * `bbt` "2" yields the ASK side; other pushes are told apart by `type`. `close` resets the
 * notification style, which the dialog test changes on the shared preferences.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.ng.*
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.inquiry.InquiryFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.service.AlertDialogActivity
import jp.co.ixriria.ispeedfx.service.AlertGoogleMessageService
import jp.co.welvevik.ispeed_fx.R
import androidx.lifecycle.ViewModelProviders
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 4: a push arrives through Firebase's messaging service → NotificationCommon → notification / banner / dialog. */
@RunWith(RobolectricTestRunner::class)
class PushReceiveTest {
    /**
     * The dialog test sets the DIALOG style; it is put back so later tests get the default again.
     */
    @After fun close() {
        App.preferences.notificationStyle = NotificationStyle.NONE
        AlertSupport.close()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lists every notification posted through the shadow notification manager, so `single()` in a
     * test also checks that only one was posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Firebase hands the data message to the app's messaging service. */
    private fun receive(vararg data: Pair<String, String>) {
        // A new service is built and created for each message, as Android would do for one
        // delivery.
        val service = Robolectric.buildService(AlertGoogleMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("stub@fcm.example").setData(mapOf(*data)).build())
    }

    /** The user taps the notification: Android starts its intent (CLEAR_TOP: a new MainActivity). */
    private fun tap(n: Notification): MainActivity {
        // The notification's content is a `PendingIntent`; its shadow gives back the intent it
        // wraps.
        val intent: Intent = shadowOf(n.contentIntent).savedIntent
        // The running app is closed first, so the activity launched from the intent is the only
        // one the test then reads.
        Boot.close()
        return AlertSupport.launch(intent) as MainActivity
    }

    @Test fun rateAlertPushShowsANotificationWhoseTapOpensThePairsChart() {
        AlertSupport.start()
        // Pair 2 on the ASK side: `tkt` gives the chart's pair code and `bbt` "2" its BID/ASK
        // side, as the assertions below check.
        receive("tkt" to "2", "bbt" to "2", "body" to "EUR/JPY ASK reached 165.000")
        val n = notifications.single()
        assertEquals("EUR/JPY ASK reached 165.000", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val main = tap(n)
        Boot.waitUntil { AlertSupport.find<MultiChartRootFragment>(main) != null }
        val model = ViewModelProviders.of(main).get(SingleChartModel::class.java)
        assertEquals(2, model.currencyPairCode)
        assertEquals(BidAsk.ASK, model.bidAsk)
    }

    @Test fun rateAlertIsDroppedWhileNotificationsAreOffInTheApp() {
        // With alerts off in the app, a rate push posts no notification.
        AlertSupport.start(useAlerts = false, user = null)
        receive("tkt" to "1", "bbt" to "1", "body" to "USD/JPY")
        assertTrue(notifications.isEmpty())
    }

    @Test fun inTheBackgroundTheDialogStyleShowsTheAlertAndItsConfirmOpensTheChart() {
        AlertSupport.start(user = null)
        // Set after start, so the style the app uses for this push is DIALOG.
        App.preferences.notificationStyle = NotificationStyle.DIALOG
        receive("tkt" to "13", "bbt" to "2", "body" to "AUD/USD ASK reached 0.74000")
        // In the dialog style the push starts `AlertDialogActivity` from the application; the test
        // launches it from the recorded intent.
        val dialog = AlertSupport.launch(shadowOf(app).nextStartedActivity)
        assertTrue(dialog is AlertDialogActivity)
        assertEquals("AUD/USD ASK reached 0.74000", dialog.findViewById<TextView>(R.id.content_text1).text.toString())
        Boot.tap(dialog.findViewById<TextView>(R.id.confirm_text))   // opens the app on that pair's chart
        // The confirm tap starts an intent from the dialog activity; it is taken before
        // `Boot.close` and launched as a new `MainActivity`.
        val intent = shadowOf(dialog).nextStartedActivity
        Boot.close()
        val main = AlertSupport.launch(intent) as MainActivity
        AlertSupport.waitFor { AlertSupport.find<MultiChartRootFragment>(main) != null }
        assertEquals(13, ViewModelProviders.of(main).get(SingleChartModel::class.java).currencyPairCode)
        assertEquals(BidAsk.ASK, ViewModelProviders.of(main).get(SingleChartModel::class.java).bidAsk)
    }

    @Test fun executionPushTapOpensTheContractInquiry() {
        AlertSupport.start()
        receive("type" to "Execution", "title" to "Executed", "body" to "USD/JPY buy 10,000 at 150.000")
        val main = tap(notifications.single())
        AlertSupport.later(1)
        Boot.waitUntil { AlertSupport.find<InquiryFragment>(main) != null }
        // Besides showing the inquiry fragment, the execution push leaves the shared view state on
        // the contract inquiry page.
        assertEquals(NGFXViews.contractInquiry, ViewState.inquiry)
    }

    @Test fun profitAndLossPushTapWithoutLoginAsksForLogin() {
        // No user is logged in, so tapping a profit/loss push leads to the login screen.
        AlertSupport.start(user = null)
        receive("type" to "ProfitAndLoss", "body" to "Floating P/L reached 10,000")
        val main = tap(notifications.single())
        AlertSupport.later(1)
        Boot.waitUntil { AlertSupport.find<LoginFragment>(main) != null }
    }

    @Test fun memberInformationPushTapOpensThatNotice() {
        AlertSupport.start()
        val notice = stubs.Info.addNotice("Trading hours at year end", "Markets close early on 31 December.", "1", true, false)
        // The `id` field is the number of the notice just added to the stub, so the opened screen
        // must show that notice.
        receive("type" to "Information", "body" to "New notice", "id" to notice.no())
        val main = tap(notifications.single())
        AlertSupport.later(1)
        // `MainActivity` starts the notice screen as another activity; `peek` waits for it without
        // taking it, so `next` below can.
        Boot.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val relay = AlertSupport.next(main)
        Boot.waitUntil { Boot.texts(relay.window.decorView).contains("Markets close early on 31 December.") }
        assertTrue(Boot.texts(relay.window.decorView).contains("Trading hours at year end"))
    }

    @Test fun economicCalendarPushTapOpensTheEconomicAlertStatus() {
        AlertSupport.start()
        receive("type" to "Economic", "body" to "USD Nonfarm payrolls in 5 minutes")
        val main = tap(notifications.single())
        AlertSupport.later(1)
        Boot.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val relay = AlertSupport.next(main)
        Boot.waitUntil { AlertSupport.find<EconomicCalendarAlertFragment>(relay) != null }
        // Page index 1 of the pager is the status page.
        assertEquals(1, Boot.views<androidx.viewpager.widget.ViewPager>(relay.window.decorView).single().currentItem)   // the status page
    }

    @Test fun newsPushTapOpensThatArticle() {
        AlertSupport.start()
        val news = stubs.Info.addNews("FISCOFX", "1", "Yen firms: BoJ holds", "The yen firmed after the BoJ held its rate.")
        // The article's time is written as yyyyMMddHHmmssSSS in the stub server's time zone, so
        // `execdate` and `bodydate` name the same instant as the stored article.
        val t = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(java.time.Instant.ofEpochMilli(news.time()).atZone(stubs.StubServer.clock.zone))
        receive("type" to "News", "body" to news.header(), "source" to news.source(), "sourcename" to "FISCO", "execdate" to t,
            "bodycode" to news.code(), "bodydate" to t, "premiumflag" to "0", "newscode" to news.code())
        val main = tap(notifications.single())
        Boot.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val relay = AlertSupport.next(main)
        Boot.waitUntil { Boot.texts(relay.window.decorView).any { "The yen firmed after the BoJ held its rate." in it } }
        assertTrue(Boot.texts(relay.window.decorView).any { "Yen firms: BoJ holds" in it })
    }

    @Test fun aLiveLoginRegistersForPushWithTheUrlListsFirebaseProject() {
        AlertSupport.start()
        AlertSupport.waitFor { com.google.firebase.FirebaseApp.getApps(app).isNotEmpty() }
        // The Firebase app that login sets up takes its project ID and API key from the URL list.
        assertEquals(App.URLs["FCM_PRO_ID"], com.google.firebase.FirebaseApp.getInstance().options.projectId)
        assertEquals(App.URLs["FCM_KEY_ID"], com.google.firebase.FirebaseApp.getInstance().options.apiKey)
    }
}
