/*
 * A MainMessageEvent of type LANDSCAPE that declares nothing beyond the type it passes up.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.NGEventType

class LandscapeEvent : MainMessageEvent(NGEventType.LANDSCAPE){

}
