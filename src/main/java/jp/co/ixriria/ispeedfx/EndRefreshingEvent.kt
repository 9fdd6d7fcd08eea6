/*
 * Extends BaseEvent directly with type END_REFRESHING and holds no data beyond that type.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class EndRefreshingEvent: BaseEvent(NGEventType.END_REFRESHING)
