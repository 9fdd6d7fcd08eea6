/*
 * Event marked ORDER_COMPLETE, which carries no data beyond its type.
 */
package jp.co.ixriria.ispeedfx.ng

class OrderCompleteEvent : BaseEvent(NGEventType.ORDER_COMPLETE) {
}
