/*
 * Walks a first-time user through the circle meter's tutorial and disclaimer overlays under
 * Robolectric, and checks both overlays' visibility and the ViewState flags that record them. Each
 * test boots the app, sets the saved tutorial flag, opens the EUR/USD meter by command, and then
 * taps through the overlays. The field a holds the activity that circleMeter started, so later
 * lookups can find the screens in it. close() runs after each test and sets both ViewState flags
 * back to false, so no test sees another's answers.
 */
package jp.co.ixriria.ispeedfx.order

import android.os.Looper
import android.view.View
import java.time.Duration
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.screens.ASSpeedScreen
import jp.co.ixriria.ispeedfx.screens.CircleScreen
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The circle meter's first run: its tutorial (eight pages), then its disclaimer; both are kept as seen. */
@RunWith(RobolectricTestRunner::class)
class CircleTutorialTest {
    @After fun close() = OrderTestSupport.close()

    /**
     * Set only by circleMeter; JUnit builds a new instance for each test, so every test sets it
     * before any find uses it.
     */
    private lateinit var a: MainActivity

    /** The circle meter of EUR/USD, opened as a command does; seen marks the tutorial as seen first (the start reads the saved flags). */
    private fun circleMeter(seen: Boolean = false): View {
        a = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        // The flag is set after boot has finished and before the open command, so the screen sees
        // it when it starts; the disclaimer flag is left as close() left it.
        ViewState.circleMeterTutorialChecked = seen
        // 11 is the pair code the order tests also use for EUR/USD.
        Commander.runCommand("open ${NGFXViews.circleMeter} 11")
        // find returns only an added fragment, so this waits until the CircleScreen is attached
        // and has built its view.
        Boot.waitUntil { a.find<CircleScreen>()?.view != null }
        return a.find<CircleScreen>()!!.requireView()
    }

    /** A tap, then the time the page's text takes to type itself out. */
    private fun tap(view: View) { Boot.tap(view); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }

    @Test fun theFirstCircleMeterShowsTheTutorialPagesThenTheDisclaimer() {
        val root = circleMeter()
        val tutorial = root.findViewById<View>(R.id.tutorial_frame_over)
        // The first page also types its text out, so the clock runs before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, tutorial.visibility)
        assertTrue(Boot.texts(tutorial).toString(), "Circle meter guide 1/8" in Boot.texts(tutorial))
        // Seven taps go from page 1 to page 8.
        repeat(7) { tap(root.findViewById(R.id.next_indicator_button)) }
        assertTrue(Boot.texts(tutorial).toString(), "Circle meter guide 8/8" in Boot.texts(tutorial))
        // A tap past the last page closes the tutorial and opens the disclaimer.
        tap(root.findViewById(R.id.next_indicator_button))
        assertEquals(View.GONE, tutorial.visibility)
        val disclaimer = root.findViewById<View>(R.id.disclaimer_frame_over)
        assertEquals(View.VISIBLE, disclaimer.visibility)
        tap(root.findViewById(R.id.circle_meter_disclaimer_agree))
        assertEquals(View.GONE, disclaimer.visibility)
        // Agreeing records the disclaimer, and finishing the pages has recorded the tutorial.
        assertTrue(ViewState.circleMeterTutorialChecked && ViewState.circleMeterDisclaimerChecked)
    }

    @Test fun skippingLeadsToTheDisclaimerAndDisagreeingReturnsToTheSpeedOrderScreen() {
        val root = circleMeter()
        tap(root.findViewById(R.id.tutorial_skip_button))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.disclaimer_frame_over).visibility)
        // This is a plain tap with no fixed idle, because the wait that follows covers the change
        // of screen.
        Boot.tap(root.findViewById<View>(R.id.circle_meter_disclaimer_disagree))
        Boot.waitUntil { a.find<ASSpeedScreen>()?.view != null }
        // Skipping still counts the tutorial as seen, and disagreeing leaves the disclaimer
        // unrecorded.
        assertEquals(true to false, ViewState.circleMeterTutorialChecked to ViewState.circleMeterDisclaimerChecked)
    }

    @Test fun aSeenTutorialOpensOnTheDisclaimer() {
        val root = circleMeter(seen = true)
        assertEquals(View.GONE, root.findViewById<View>(R.id.tutorial_frame_over).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.disclaimer_frame_over).visibility)
    }
}
