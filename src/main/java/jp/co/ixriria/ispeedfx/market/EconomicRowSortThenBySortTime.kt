/*
 * This wraps another comparator and breaks its ties by SORT_TIME in ascending order. A row map
 * missing SORT_TIME sorts before rows that have one.
 */
package jp.co.ixriria.ispeedfx.market

import java.util.Comparator

import kotlin.comparisons.compareValues

class EconomicRowSortThenBySortTime<T>(private val thisThenBy: Comparator<T>) :
  Comparator<T> {

   override fun compare(a: T, b: T): Int {
    val previousCompare = thisThenBy.compare(a, b)
    return if (previousCompare != 0) {
      previousCompare
    } else {
      compareValues((a as Map<String, Comparable<*>>)["SORT_TIME"], (b as Map<String, Comparable<*>>)["SORT_TIME"])
    }
  }
}
