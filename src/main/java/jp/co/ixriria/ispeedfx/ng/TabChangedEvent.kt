/*
 * Event carrying the selected tab index with TAB_CHANGED type.
 */
package jp.co.ixriria.ispeedfx.ng

class TabChangedEvent(val tab: Int, data: Any? = null) : BaseEvent(NGEventType.TAB_CHANGED, data)
