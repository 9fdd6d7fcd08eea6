package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

/**
 * アプリ全体を縦画面に変更
 */
class PortraitEvent : MainMessageEvent(NGEventType.PORTRAIT)
