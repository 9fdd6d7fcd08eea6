/*
 * Defines a logout event of type DID_LOGOUT, built on BaseEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class LogoutEvent: BaseEvent(NGEventType.DID_LOGOUT)
