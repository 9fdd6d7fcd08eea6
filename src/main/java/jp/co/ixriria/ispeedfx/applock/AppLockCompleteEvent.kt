/*
 * Event marking a successful unlock, typed as APPLOCK_COMPLETE.
 */
package jp.co.ixriria.ispeedfx.applock

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class AppLockCompleteEvent : BaseEvent(NGEventType.APPLOCK_COMPLETE)
