/*
 * Event that carries whether the app is offline, sent as NGEventType.OFFLINE.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class OfflineEvent(isOffline: Boolean) : BaseEvent(NGEventType.OFFLINE) {
    val isOffline = isOffline
}
