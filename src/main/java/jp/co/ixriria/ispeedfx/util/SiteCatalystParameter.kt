/*
 * Carries page name, channel and optional key-value pairs for SiteCatalyst tracking.
 */
package jp.co.ixriria.ispeedfx.util

class SiteCatalystParameter(
    val pageName: String?,
    val channel: String?,
    val option: Map<String, String>? = null
)
