/*
 * Base event that carries the WEB_BROWSER_CANCELLED event type and no other data.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class WebBrowserCancelledEvent : BaseEvent(NGEventType.WEB_BROWSER_CANCELLED)
