package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

// アラート更新イベント
class UpdateAlertEvent : BaseEvent(NGEventType.ALERT_UPDATED_COUNT)
