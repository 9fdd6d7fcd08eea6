/*
 * Each test boots the main screen, lays one onboarding view over it with show, and taps one of its
 * buttons. It then checks the SharedPreferences flag that was saved and the EventBus event that
 * was posted. Events records the three onboarding-related event types. It is registered in show,
 * only after the view is added, and unregistered in close before Drive.close.
 */
package jp.co.ixriria.ispeedfx.onbording

import jp.co.ixriria.ispeedfx.Boot
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.preferences.CustomizeTabFragment
import jp.co.ixriria.ispeedfx.market.Drive
import jp.co.welvevik.ispeed_fx.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Nothing in the program shows the onboarding views (no layout holds them, no code adds them, nothing takes their
 * events): these tests put each one over the main screen as a layout would and check what its buttons do.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Every subscriber method appends its event to seen, and the tests assert on the type and
     * count.
     */
    class Events { val seen = mutableListOf<Any>()
        @Subscribe fun on(e: BootCompleteEvent) { seen += e }
        @Subscribe fun on(e: TradingChartOnboardingCloseEvent) { seen += e }
        @Subscribe fun on(e: ImageOnboardingCloseEvent) { seen += e } }
    private val events = Events()
    @After fun close() { EventBus.getDefault().unregister(events); Drive.close() }

    /**
     * Adds v over the whole content, MATCH_PARENT both ways, and only then registers Events, so
     * only events after the view is shown are recorded.
     */
    private fun show(a: MainActivity, v: View): View {
        a.addContentView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        EventBus.getDefault().register(events)
        return v
    }
    /**
     * Returns false when the key was never written, so an assertFalse also passes if nothing was
     * saved.
     */
    private fun flag(a: MainActivity, file: String, key: String) = a.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false)

    @Test fun closingTheSplashOnboardingMarksItSeenAndCompletesTheBoot() {
        val a = Drive.boot()
        Boot.tap(show(a, SplashOnboardingView(a)).findViewById<View>(R.id.close))
        assertTrue(flag(a, "onboarding_view_flag", "splashOnboardingBool"))
        // single() also fails if more than one event was posted.
        assertTrue(events.seen.single() is BootCompleteEvent)
        assertTrue(App.isBootComplete)
    }

    @Test fun theTradingChartOnboardingsSettingButtonOpensTheTabSettings() {
        val a = Drive.boot()
        Boot.tap(show(a, TradingChartOnboardingView(a)).findViewById<View>(R.id.go_setting))
        assertTrue(flag(a, "trading_chart_onboarding_view_flag", "TradingChartOnboardingBool"))
        assertTrue(events.seen.single() is TradingChartOnboardingCloseEvent)
        val relay = Drive.relay(a)
        // The settings button opens the tab-customizing screen in the relay; the test waits
        // because that fragment is added later.
        Boot.waitUntil(5, clock = true) { relay.supportFragmentManager.fragments.any { it is CustomizeTabFragment } }
    }

    @Test fun theImageOnboardingKeepsItsFlagOnlyWhenTicked() {
        val a = Drive.boot()
        val once = show(a, ImageOnboardingView(a).apply { tag = "chart_onboarding" })
        Boot.tap(once.findViewById<View>(R.id.close_image))
        // Closing with the box unticked saves no flag.
        assertFalse(flag(a, "chart_image_onboarding_view_flag", "chartImageOnboardingBool"))
        Boot.tap(once.findViewById<CheckBox>(R.id.checkbox_onboarding))
        Boot.tap(once.findViewById<View>(R.id.close_image))
        // Both closes post the event, whether or not the box is ticked.
        assertEquals(2, events.seen.count { it is ImageOnboardingCloseEvent })
        assertTrue(flag(a, "chart_image_onboarding_view_flag", "chartImageOnboardingBool"))
    }
}
