/*
 * Tag and localization key of the single COMMON item, which toggles 1-tick mode.
 */
package jp.co.ixriria.ispeedfx.order

internal const val TAG_1TICK = "1+tick"
