package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

/**
 * URL表示処理
 */
class OpenURLEvent(param: Map<MainEventParameter, Any>? = null) : MainMessageEvent(NGEventType.OPEN_URL, param)
