/*
 * Orders row maps by SORT_DATE. compareValues puts a missing value first, and the values must be
 * mutually comparable.
 */
package jp.co.ixriria.ispeedfx.market

import java.util.Comparator

import kotlin.comparisons.compareValues

class EconomicRowSortCompareBySortDate<T> : Comparator<T> {

  override fun compare(a: T, b: T): Int = compareValues((a as Map<String,Comparable<*>>)["SORT_DATE"], (b as Map<String,Comparable<*>>)["SORT_DATE"])

}
