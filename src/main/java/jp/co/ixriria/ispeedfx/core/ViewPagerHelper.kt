/*
 * Builds a page change listener that runs the action once per selection, with the selected
 * position, and only after the pager's scrolling settles to idle.
 */
package jp.co.ixriria.ispeedfx.core

import androidx.viewpager.widget.ViewPager

import jp.co.ixriria.ispeedfx.App

private const val TAG = "ViewPagerHelper"

object ViewPagerHelper {
    @Suppress("Unused")
    fun newPageChangeListener(action: (Int) -> Unit): ViewPager.OnPageChangeListener {
        return object: ViewPager.OnPageChangeListener {
            /**
             * Position from the last onPageSelected that has not been reported yet; it is cleared
             * once reported, so later idle states without a new selection do nothing.
             */
            private var nextPosition : Int? = null
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                nextPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                nextPosition?.let {
                    App.logI(TAG, "onPageScrollStateChanged $state $it")
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        action(it)
                        nextPosition = null
                    }
                }
            }
        }
    }
}
