/*
 * Parameterless BaseEvent fixed to the COMMUNICATION_FAILED event type.
 */
package jp.co.ixriria.ispeedfx

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class CommunicationFailedEvent() : BaseEvent(NGEventType.COMMUNICATION_FAILED)
