package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

// App終了イベント => NGEventTypeを流用
class TerminateEvent : MainMessageEvent(NGEventType.TERMINATE)
