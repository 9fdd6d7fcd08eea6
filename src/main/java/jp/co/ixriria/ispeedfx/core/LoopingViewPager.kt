/*
 * Wraps any PagerAdapter with a copy of its last page before the first page and a copy of its
 * first page after the last. Whenever a copy becomes primary, the pager jumps to the real page, so
 * scrolling never reaches an end. setAdapter installs the wrapper, and getAdapter, setCurrentItem
 * and getCurrentItem shift positions by OFFSET, so callers only ever see the wrapped adapter's
 * positions.
 */
package jp.co.ixriria.ispeedfx.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.ixriria.ispeedfx.App

// One extra page on each end mirrors the opposite end,
// so scrolling past either end looks endless
private const val OFFSET = 1
private const val TAG = "LoopingViewPager"

/**
 * Infinite scrolling view pager
 */
open class LoopingViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    )

    private inner class Adapter constructor(
        val adapter: PagerAdapter
    ) : PagerAdapter() {
        // Latest wrapper position at which each object was instantiated; one object can come back
        // for two wrapper positions that map to the same page, as FragmentPageCache does through
        // its tag lookup.
        private val viewPositions = mutableMapOf<Any, Int>()
        private var lastPosition: Int = -1

        // Maps a wrapper position to the wrapped one: with 3 pages, wrapper positions 0 to 4 give
        // 2, 0, 1, 2, 0. The wrapped count must be above zero for the modulo.
        fun toOriginalPosition(position: Int): Int {
            return (position + (adapter.count - OFFSET)) % adapter.count
        }

        override fun getCount(): Int = adapter.count + 2 * OFFSET

        override fun startUpdate(container: ViewGroup) {
            adapter.startUpdate(container)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            App.logI(TAG, "instantiateItem ${position}")
            val p = toOriginalPosition(position)
            val obj = adapter.instantiateItem(container, p)
            when (obj) {
                is View -> {
                    obj.layoutParams = generateDefaultLayoutParams()
                }
                is Fragment -> {
                    obj.view?.layoutParams = generateDefaultLayoutParams()
                }
            }

            viewPositions[obj] = position

            return obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val registeredPosition = viewPositions[obj]
            // Only the position the object was last instantiated at may destroy it, so dropping a
            // stale edge copy keeps a page that is still shown elsewhere.
            if (registeredPosition != null && registeredPosition == position) {
                val p = toOriginalPosition(position)
                adapter.destroyItem(container, p, obj)
            }
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            App.logI(TAG, "setPrimaryItem ${position}")
            if (lastPosition == position) return
            lastPosition = position
            // An edge copy became primary, so jump without animation to the page it mirrors;
            // setCurrentItem adds OFFSET, so with 3 pages position 0 moves to wrapper 3 and
            // position 4 moves to wrapper 1.
            if (position == 0) {
                this@LoopingViewPager.setCurrentItem(adapter.count - OFFSET, false)
                return
            } else if (position == adapter.count + OFFSET) {
                this@LoopingViewPager.setCurrentItem(OFFSET - 1, false)
                return
            }

            adapter.setPrimaryItem(container, position - OFFSET, obj)
        }

        override fun finishUpdate(container: ViewGroup) {
            adapter.finishUpdate(container)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return adapter.isViewFromObject(view, obj)
        }

        override fun getPageWidth(position: Int): Float {
            return adapter.getPageWidth(toOriginalPosition(position))
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        if (adapter == null) {
            super.setAdapter(null)
        } else {
            super.setAdapter(Adapter(adapter))
        }
    }

    override fun getAdapter() = (super.getAdapter() as? Adapter)?.adapter

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item + OFFSET)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(item + OFFSET, smoothScroll)
    }

    override fun getCurrentItem(): Int {
        val p = super.getCurrentItem()
        // Returns 0 when no adapter is set; on an edge copy it returns the page that copy mirrors.
        return (super.getAdapter() as? Adapter)?.toOriginalPosition(p) ?: 0
    }
}
