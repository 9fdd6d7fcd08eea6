/*
 * Event tagged NGEventType.SESSION_EXPIRED, built on BaseEvent with no parameters of its own.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class SessionExpiredEvent : BaseEvent(NGEventType.SESSION_EXPIRED)
