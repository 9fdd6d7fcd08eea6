package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

/**
 * メインに渡される通知をラップ
 */
abstract class MainMessageEvent(eventType: NGEventType, val param: Map<MainEventParameter, Any>? = null) : BaseEvent(eventType)
