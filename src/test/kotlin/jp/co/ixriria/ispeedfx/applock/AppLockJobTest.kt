/*
 * Runs the app-lock screen end to end under Robolectric. A pattern is written to the preferences
 * and read back, then the app boots until it starts AppLockActivity, and finger strokes go through
 * the laid-out window. Each test then checks the activity's result, App.processingAppLock,
 * App.lastUnlockedTime or the stored preferences. storePattern must run before bootToLock, because
 * the boot decides from the restored preferences whether to start the lock screen. close tears
 * down the lock controller and Boot and resets the shared App lock fields, so the next test starts
 * unlocked.
 */
package jp.co.ixriria.ispeedfx.applock

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.BootProcedure
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.welvevik.ispeed_fx.R
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppLockJobTest {
    /**
     * The lock screen built by bootToLock or a test, held so close can destroy it. A test that
     * destroys it itself sets this back to null.
     */
    private var lock: ActivityController<AppLockActivity>? = null

    @After
    fun close() {
        // Pause, stop and destroy run in lifecycle order, and the null-aware chain skips all of
        // them when no lock screen was built.
        lock?.pause()?.stop()?.destroy()
        Boot.close()
        // These App fields are static state shared by every test, so leaving them set would make
        // the next boot start already unlocked or in the middle of a lock.
        App.lastUnlockedTime = 0L
        App.processingAppLock = false
        App.preferences.appLock = AppLock.NONE
    }

    /** A pattern stored as PatternLockFragment stores it, read back as a new start reads it. */
    private fun storePattern(pattern: String) {
        // save and saveAccount write the pattern and the lock kind.
        App.preferences.patternLock.password = pattern
        App.preferences.appLock = AppLock.PATTERN
        App.preferences.save(false)
        App.preferences.saveAccount()
        // Clearing the field in memory before restore makes every later check read the stored
        // value instead of the one just assigned.
        App.preferences.patternLock.password = ""
        App.preferences.restore()
    }

    /** Boots with the stored lock and opens the lock screen that the boot starts. */
    private fun bootToLock(): AppLockActivity {
        // Boot.start hands back the MainActivity. The first wait catches the lock screen's intent,
        // and the second waits for the whole boot to finish.
        val main = Boot.start()
        var intent: Intent? = null
        // The intent is kept inside the wait because Robolectric's next-started queues give each
        // started intent out only once.
        Boot.waitUntil { startedLock(main)?.also { intent = it } != null }
        Boot.waitUntil { App.isBootComplete }
        // The lock activity is built from the boot's own intent, so any extras the boot put in it
        // reach the screen.
        return Robolectric.buildActivity(AppLockActivity::class.java, intent).setup().also { lock = it }.get()
    }

    /**
     * Both the for-result queue and the plain start queue are polled. The result is null unless
     * the next started activity is AppLockActivity, and a non-matching intent is still used up.
     */
    private fun startedLock(main: MainActivity): Intent? =
        listOfNotNull(shadowOf(main).nextStartedActivityForResult?.intent, shadowOf(main).nextStartedActivity)
            .firstOrNull()?.takeIf { it.component?.className == AppLockActivity::class.java.name }

    private fun patternView(a: Activity) = a.findViewById<PatternInputView>(R.id.pattern_input)
    private fun message(a: Activity) = a.findViewById<TextView>(androidx.biometric.R.id.message).text.toString()

    /** Draws the dots (row-major indices 0..8) with one finger, as the user does, through the window laid out at phone size. */
    private fun draw(view: PatternInputView, vararg dots: Int) {
        // The row-major index i maps to column i % 3 and row i / 3. For example, dot 5 is column
        // 2, row 1, so x = origin x + innerMarginX + 2 × dotInterval and y = origin y +
        // innerMarginY + 1 × dotInterval.
        val root = Boot.layOut(view)
        val origin = IntArray(2).also { view.getLocationInWindow(it) }
        // Every event shares one down time and event time taken once here.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            val x = origin[0] + view.innerMarginX + (i % 3) * view.dotInterval
            val y = origin[1] + view.innerMarginY + (i / 3) * view.dotInterval
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        send(MotionEvent.ACTION_DOWN, dots.first())
        // Each dot, the first one included, gets a MOVE at its centre, so the view sees the finger
        // reach every dot before the UP at the last one.
        dots.forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, dots.last())
    }

    @Test
    fun storedPatternUnlocksTheAppAtStart() {
        // The stored string is the dot indices as digits, the same dots the test draws below.
        storePattern("0125")
        val a = bootToLock()
        // The boot sets processingAppLock while the lock screen is up, and a correct pattern
        // clears it.
        assertTrue(App.processingAppLock)
        draw(patternView(a), 0, 1, 2, 5)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertFalse(App.processingAppLock)
        // Unlocking stamps lastUnlockedTime, which the return from the background later compares
        // with the lock time.
        assertTrue(App.lastUnlockedTime > 0)
    }

    @Test
    fun straightLineOverAMiddleDotKeepsTheTouchedDotAndUnlocks() {
        // The stored pattern holds dot 1, which the drawing never touches directly.
        storePattern("01258")
        val a = bootToLock()
        // 0 straight to 2 passes over 1, which the view fills in; 2 itself must stay in the pattern
        draw(patternView(a), 0, 2, 5, 8)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertFalse(App.processingAppLock)
    }

    @Test
    fun wrongPatternIsRefusedAndTheInputComesBack() {
        storePattern("0125")
        val a = bootToLock()
        // These dots differ from the stored 0, 1, 2, 5, so the screen must stay open and show the
        // refusal message.
        draw(patternView(a), 0, 3, 6, 7)
        assertFalse(a.isFinishing)
        assertEquals("PatternLockInputNG".getLocalized(), message(a))
        // Advancing the main looper by 1.6 s runs the screen's delayed step that puts the input
        // prompt back.
        shadowOf(a.mainLooper).idleFor(Duration.ofMillis(1600))
        assertEquals("PatternLockInput".getLocalized(), message(a))
        assertTrue(App.processingAppLock)
    }

    /** The controller of Boot's MainActivity, to send the app to the background and back. */
    @Suppress("UNCHECKED_CAST")
    private fun mainController() = Boot::class.java.getDeclaredField("controller")
        .apply { isAccessible = true }.get(Boot) as ActivityController<MainActivity>

    /** Home, then back to the app: the process lifecycle tells AppLifecycleHandler, which boots again. */
    private fun backgroundAndBack(main: MainActivity) {
        // Pause and stop send the activity to the background. The idle second lets the
        // process-lifecycle callbacks run before restart and resume bring it back.
        mainController().pause().stop()
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        mainController().restart().resume()
    }

    /** The boot pass has passed its app-lock step (BootProcedure runs App.applicationLock there once per reset). */
    private fun lockCheckDone() = BootProcedure::class.java.getDeclaredField("reviewFlagRefreshed")
        .apply { isAccessible = true }.getBoolean(BootProcedure)

    @Test
    fun comingBackLocksOnlyAfterTheLockTime() {
        // the manifest's startup provider, which Robolectric does not create: it starts the process lifecycle
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("jp.co.ixriria.ispeedfx.androidx-startup")
        storePattern("0125")
        val a = bootToLock()
        draw(patternView(a), 0, 1, 2, 5)
        // The unlocked screen is destroyed here and the field is nulled, so close does not destroy
        // it a second time.
        lock!!.pause().stop().destroy()
        lock = null
        // After the unlock, App.context is expected to be the MainActivity from the boot.
        val main = App.context as MainActivity

        // 29 minutes ago falls under the lock time that this value and the 31 minutes below
        // bracket, so coming back must not start the lock screen.
        App.lastUnlockedTime = System.currentTimeMillis() - 29 * 60 * 1000
        backgroundAndBack(main)
        // The test waits for the boot's lock step, not for a screen, because no lock start can be
        // confirmed until that check has run.
        Boot.waitUntil { lockCheckDone() }
        assertNull(startedLock(main))

        // 31 minutes ago is past the lock time, so this return must start AppLockActivity again.
        App.lastUnlockedTime = System.currentTimeMillis() - 31 * 60 * 1000
        backgroundAndBack(main)
        Boot.waitUntil { startedLock(main) != null }
    }

    @Test
    fun registeringNeedsTheSamePatternTwiceAndStoresIt() {
        // The mode extra carries the code of REGISTER_PATTERN, which puts the screen into
        // registration instead of unlocking.
        val intent = Intent(App.instance, AppLockActivity::class.java).putExtra("mode", LockFragmentMode.REGISTER_PATTERN.code)
        val a = Robolectric.buildActivity(AppLockActivity::class.java, intent).setup().also { lock = it }.get()
        // The first entry is confirmed with OK. The second entry ends on 7 instead of 5, so it
        // must be refused with the second-step error.
        draw(patternView(a), 0, 4, 8, 5)
        Boot.tap(a.findViewById<android.view.View>(R.id.ok))
        draw(patternView(a), 0, 4, 8, 7)
        assertEquals("PatternLockRegister2NG".getLocalized(), message(a))
        shadowOf(a.mainLooper).idleFor(Duration.ofMillis(1600))
        // After the refusal the screen still compares against the first entry, so repeating 0, 4,
        // 8, 5 completes the registration.
        draw(patternView(a), 0, 4, 8, 5)
        assertTrue(a.isFinishing)
        assertEquals(AppLock.PATTERN, App.preferences.appLock)
        App.preferences.patternLock.password = ""
        App.preferences.restore()
        // The registered pattern is stored as the drawn dot indices in order, read back here after
        // the in-memory field is cleared.
        assertEquals("0485", App.preferences.patternLock.password)
    }
}
