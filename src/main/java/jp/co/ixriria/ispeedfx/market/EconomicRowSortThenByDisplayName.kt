/*
 * This wraps another comparator and breaks its ties by DISPLAY_NAME in ascending order. A row map
 * without that entry sorts before rows that have it.
 */
package jp.co.ixriria.ispeedfx.market

import java.util.Comparator

import kotlin.comparisons.compareValues

class EconomicRowSortThenByDisplayName<T>(private val thisThenBy: Comparator<T>) :
  Comparator<T> {

  override fun compare(a: T, b: T): Int {
    val previousCompare = thisThenBy.compare(a, b)
    return if (previousCompare != 0) {
      previousCompare
    } else {
      compareValues((a as Map<String, Comparable<*>>)["DISPLAY_NAME"], (b as Map<String, Comparable<*>>)["DISPLAY_NAME"])
    }
  }
}
