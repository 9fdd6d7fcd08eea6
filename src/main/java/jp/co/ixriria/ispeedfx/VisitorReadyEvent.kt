/*
 * Base event that carries the VISITOR_READY event type and no other data.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class VisitorReadyEvent : BaseEvent(NGEventType.VISITOR_READY)
