/*
 * Defines an event with no payload of its own, tagged WEB_BROWSER_OPENED through BaseEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class WebBrowserOpenEvent : BaseEvent(NGEventType.WEB_BROWSER_OPENED)
