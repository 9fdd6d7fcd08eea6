/*
 * Event of type OPEN that carries a view name; done() calls App.popViewName.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.App

class OpenEvent(val viewName: String) : BaseEvent(NGEventType.OPEN) {
    fun done() {
        App.popViewName()
    }
}
