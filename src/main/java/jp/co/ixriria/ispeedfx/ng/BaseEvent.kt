/*
 * Abstract base for events: an NGEventType plus an optional payload that defaults to null.
 */
package jp.co.ixriria.ispeedfx.ng

abstract class BaseEvent (
        val eventType: NGEventType,
        val data: Any? = null
)
