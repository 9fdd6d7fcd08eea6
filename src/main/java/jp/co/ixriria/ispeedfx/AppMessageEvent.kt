/*
 * Open event type that passes its event ID and optional MainEventParameter map straight to
 * BaseEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

open class AppMessageEvent(
    val eventID: NGEventType,
    val param: Map<MainEventParameter, Any>? = null
) : BaseEvent(eventID, param)
