/*
 * Supplies the tutorial pager with one new CircleMeterTutorialFragment for each WalkThroughType.
 * Each page's ordinal is passed in the fragment's arguments, and only the current page is resumed.
 */
package jp.co.ixriria.ispeedfx

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CustomAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

  override fun getCount(): Int = WalkThroughType.values().size

  override fun getItem(position: Int): Fragment {
    val fragment = CircleMeterTutorialFragment()
    val bundle = Bundle()
    // The filter and map give back position itself when it is a valid ordinal. first() throws when
    // it is not.
    bundle.putInt(
        WalkThroughTypeKey,
        WalkThroughType.values()
            .filter { position == it.ordinal }
            .map { it.ordinal }
            .first())
    fragment.arguments = bundle
    return fragment
  }
}
