/*
 * Parameterless BaseEvent fixed to the CONFIRM_DOCUMENT event type.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class ConfirmDocumentEvent() : BaseEvent(NGEventType.CONFIRM_DOCUMENT)
