package jp.co.ixriria.ispeedfx.core

import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter

/**
 * PagerAdapter that caches pages for FragmentManager
 *
 * Pages are attached and detached instead of being destroyed, so an
 * existing fragment is reused when its page comes back into view.
 */
class FragmentPageCache(
    val manager: FragmentManager,
    val factory: Array<() -> Fragment>
) {
    /**
     * The adapter that must be given to UI that needs to show the fragment pages
     */
    val adapter: PagerAdapter = object : PagerAdapter() {
        // One transaction collects every attach, add and detach between two finishUpdate calls, so
        // a whole pager update is committed at once.
        var transaction: FragmentTransaction? = null
        var primaryItem : Fragment? = null

        override fun getCount(): Int = factory.size


        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // A fragment whose view is not yet created has a null view and never matches.
            return (obj as Fragment).view == view
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val transaction = transaction ?: manager.beginTransaction()
            this.transaction = transaction
            // The tag depends only on container id and position, so a detached fragment is found
            // again, and the factory runs only when no fragment has this tag.
            val name = makeFragmentName(container.id, position)
            val fragment = manager.findFragmentByTag(name)
                ?.also { transaction.attach(it) }
                ?: factory[position]().also {
                    transaction.add(container.id, it, name)
                }
            // Pages other than the primary start with their menu and user-visible hint off.
            // setPrimaryItem turns them on for the page shown.
            if (fragment != primaryItem) {
                fragment.setMenuVisibility(false)
                fragment.setUserVisibleHint(false)
            }
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val transaction = transaction ?: manager.beginTransaction()
            this.transaction = transaction
            // Detach, not remove: the fragment stays in the manager under its tag and can be
            // attached again by instantiateItem.
            transaction.detach(obj as Fragment)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            val fragment = obj as Fragment
            // Only a change of primary page does anything. The old primary loses its menu and
            // visible hint before the new one gains them.
            if (fragment != primaryItem) {
                if (primaryItem != null) {
                    primaryItem?.setMenuVisibility(false)
                    primaryItem?.setUserVisibleHint(false)
                }

                fragment.setMenuVisibility(true)
                fragment.setUserVisibleHint(true)
                primaryItem = fragment
            }
        }

        override fun finishUpdate(container: ViewGroup) {
            transaction?.also {
                // The commit runs synchronously, so added fragments have their views before the
                // pager matches them, and it is still allowed after state is saved.
                it.commitNowAllowingStateLoss()
            }
            // Cleared so the next update pass begins a new transaction. If nothing was added or
            // detached, nothing is committed.
            transaction = null
        }
    }

    /**
     * For example, container id 5 and position 2 give "FragmentPageCache:5:2".
     */
    fun makeFragmentName(viewId: Int, position: Int): String {
        return "FragmentPageCache:$viewId:$position"
    }

    /**
     * Find the fragment for the specified position.
     *
     * Note that, this does NOT create a fragment if it is not found.
     *
     * The viewId must be exactly the one that instantiateItem is invoked
     * e.g. the viewId given to instantiateItem, if instantiateItem is invoked directly
     * or given to the factory, if instantiateItem is called indirectly
     *
     * @param viewId Identification for the fragment's container (used to set the
     * fragment's tag)
     *
     * @param position The index of position
     */
    @Suppress("unused")
    fun findFragment(viewId: Int, position: Int)
            = manager.findFragmentByTag(makeFragmentName(viewId, position))

    /**
     * Get or construct a fragment for the specified position.
     *
     * Note that, this will construct a fragment if it is not found.
     * However, it will not populate the view pager's internal list, therefore
     * it will not show up anywhere yet.
     *
     * The viewId must be exactly the one that instantiateItem is invoked
     * e.g. the viewId given to instantiateItem, if instantiateItem is invoked directly
     * or given to the factory, if instantiateItem is called indirectly
     *
     * @param viewId Identification for the fragment's container (used to set the
     * fragment's tag)
     *
     * @param position The index of position
     */
    @Suppress("unused")
    fun getFragment(viewId: Int, position: Int): Fragment {
        val transaction = manager.beginTransaction()
        val name = makeFragmentName(viewId, position)
        val fragment = manager.findFragmentByTag(name)
            ?.also { transaction.attach(it) }
            ?: factory[position]().also {
                transaction.add(viewId, it, name)
            }
        // Unlike finishUpdate, commitNow throws if the manager has already saved its state.
        transaction.commitNow()
        return fragment
    }
}
