/*
 * Main message event tagged SHOW_BANNER; its optional parameter map, null by default, goes
 * straight to MainMessageEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class ShowBannerEvent : MainMessageEvent {
    constructor(param: Map<MainEventParameter, Any>? = null) : super(
        eventType = NGEventType.SHOW_BANNER,
        param = param
    )
}
