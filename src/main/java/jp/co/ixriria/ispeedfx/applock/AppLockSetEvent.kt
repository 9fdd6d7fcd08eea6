/*
 * Event marking that lock registration finished, typed as APPLOCK_SET.
 */
package jp.co.ixriria.ispeedfx.applock

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class AppLockSetEvent : BaseEvent(NGEventType.APPLOCK_SET)
