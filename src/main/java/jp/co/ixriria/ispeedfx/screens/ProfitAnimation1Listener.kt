/*
 * Animation listener for the first profit phase on CircleScreen. When the animation starts, it
 * turns on the sweeping arc of the button view for the settled side, or of both for ALL. When it
 * ends, it runs the screen's zoom-out on the given view and closes the overlay once that finishes.
 */
package jp.co.ixriria.ispeedfx.screens

import android.view.View
import android.view.animation.Animation

class ProfitAnimation1Listener(private val settlement: CircleScreen.SettlementType,
                               private val screen: CircleScreen,
                               private val view: View
) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // The end listener is attached after zoomoutAnimation has already started the animation.
        screen.zoomoutAnimation(view).setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                screen.profitAnimationClose()
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
    }

    override fun onAnimationStart(animation: Animation) {
        when (settlement) {
            CircleScreen.SettlementType.SELL -> {
                //パーティクルアニメーション開始
                screen.circleMeterSellButtonView.animation = true
            }
            CircleScreen.SettlementType.BUY -> {
                //パーティクルアニメーション開始
                screen.circleMeterBuyButtonView.animation = true
            }
            CircleScreen.SettlementType.ALL -> {
                //パーティクルアニメーション開始
                screen.circleMeterSellButtonView.animation = true
                screen.circleMeterBuyButtonView.animation = true
            }
        }
    }
}
