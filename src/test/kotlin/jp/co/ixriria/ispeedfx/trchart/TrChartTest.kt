package jp.co.ixriria.ispeedfx.trchart

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrChartTest {
    @After fun close() = Boot.close()

    @Test fun chartTabShowsCandlesAndSwitches() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val f = chart(activity)
        frames { f.viewModel.uiState.value.chartDataResult != null }
        println("TEXTS " + texts(activity.window.decorView))
        frames(60) { false }
    }

    private fun chart(activity: MainActivity): TrChartFragment {
        Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is TrChartFragment }
        return activity.supportFragmentManager.findFragmentById(R.id.container) as TrChartFragment
    }

    /** Runs the main looper, moving its clock on so that Compose frames come, until the condition holds. */
    private fun frames(seconds: Int = 30, condition: () -> Boolean) = Boot.waitUntil(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition()
    }

    private fun roots(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> listOf(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun texts(view: View) = roots(view).flatMap { all(it) }
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
}
