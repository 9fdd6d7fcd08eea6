/*
 * Main message event tagged SHOW_TFA_BANNER; its optional parameter map, null by default, goes
 * straight to MainMessageEvent.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class ShowTFABannerEvent : MainMessageEvent {
    constructor(param: Map<MainEventParameter, Any>? = null) : super(
        eventType = NGEventType.SHOW_TFA_BANNER,
        param = param
    )
}
