/*
 * Animation listener whose only action is to call CircleScreen.profitAnimationClose when the
 * animation ends, which hides and resets the profit overlay.
 */
package jp.co.ixriria.ispeedfx.screens

import android.view.animation.Animation

class ProfitAnimation2EndListener(private val screen: CircleScreen) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        screen.profitAnimationClose()
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
