/*
 * Main message event tagged SHOW_LOGIN; its optional parameter map, null by default, goes straight
 * to MainMessageEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class ShowLoginEvent : MainMessageEvent {
    constructor(param: Map<MainEventParameter, Any>? = null) : super(
        eventType = NGEventType.SHOW_LOGIN,
        param = param
    )
}
