/*
 * Parameterless BaseEvent fixed to the SKIN_CHANGED event type.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class ChangeSkinEvent() : BaseEvent(NGEventType.SKIN_CHANGED)
