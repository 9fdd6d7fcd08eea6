package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

/**
 * ミニアプリ設定完了イベント
 */
class MiniAppSettingComplete : BaseEvent(NGEventType.MINI_APP_SETTING_COMPLETE)
