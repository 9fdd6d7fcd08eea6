/*
 * Constant string tags, each equal to its own property name, for identifying fragments.
 */
package jp.co.ixriria.ispeedfx.ng

object FragmentTags {
    val myPageFragment = "myPageFragment"
    val marketFragment = "marketFragment"
    val multiChartFragment = "multiChartFragment"
    val inquiryFragment = "inquiryFragment"
    val menuFragment = "menuFragment"
}
