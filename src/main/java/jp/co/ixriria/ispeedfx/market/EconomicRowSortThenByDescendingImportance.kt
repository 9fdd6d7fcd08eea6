/*
 * This wraps another comparator and breaks its ties by IMPORTANCE. The arguments are passed as (b,
 * a), so the order is descending and a missing value sorts last.
 */
package jp.co.ixriria.ispeedfx.market

import java.util.Comparator

import kotlin.comparisons.compareValues

class EconomicRowSortThenByDescendingImportance<T>(private val thisThenByDescending: Comparator<T>) :
  Comparator<T> {

  override fun compare(a: T, b: T): Int {
    val previousCompare = thisThenByDescending.compare(a, b)
    return if (previousCompare != 0) {
      previousCompare
    } else {
      compareValues((b as Map<String, Comparable<*>>)["IMPORTANCE"], (a as Map<String, Comparable<*>>)["IMPORTANCE"])
    }
  }
}
