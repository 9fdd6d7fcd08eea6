/*
 * Lets a parameter object send itself to the shared SiteCatalyst tracker.
 */
package jp.co.ixriria.ispeedfx.util

fun SiteCatalystParameter.track() {
    SiteCatalyst.shared.track(this)
}
