/*
 * Immutable pair of a member session ID and a session time for order authentication.
 */
package jp.co.ixriria.ispeedfx.auth

data class OrderRBInfo constructor(
    val memberSessionId: String,
    val sessionTime: Long
)
