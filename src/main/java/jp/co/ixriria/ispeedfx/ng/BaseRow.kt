/*
 * Open, empty base type; ASSpeedData receives its rows as a list of it.
 */
package jp.co.ixriria.ispeedfx.ng

open class BaseRow
