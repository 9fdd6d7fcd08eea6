package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

/**
 * ミニアプリ設定画面遷移イベント
 */
class MiniAppSettingOpen : BaseEvent(NGEventType.MINI_APP_SETTING_OPEN)
