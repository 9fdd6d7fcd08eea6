/*
 * A MainMessageEvent of type EMOJI_AUTH_FAILED that adds no fields or members of its own.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class EmojiAuthFailedEvent : MainMessageEvent(NGEventType.EMOJI_AUTH_FAILED){
}
