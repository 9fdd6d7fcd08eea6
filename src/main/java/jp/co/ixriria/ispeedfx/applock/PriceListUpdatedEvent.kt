/*
 * Defines an event type that is posted when the price list changes.
 */
package jp.co.ixriria.ispeedfx.applock

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class PriceListUpdatedEvent : BaseEvent(NGEventType.PRICE_LIST_UPDATED)
